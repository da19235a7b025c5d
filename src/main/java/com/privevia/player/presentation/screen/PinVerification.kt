/*
 * Checks an entered parental PIN on the IO dispatcher and reports the outcome only through the
 * supplied callbacks.
 */
package com.privevia.player.presentation.screen

import android.content.Context

import com.privevia.player.data.ParentalControlManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun verificarPinCategoriaSeries(
    context: Context,
    pin: () -> String,
    onConfirmado: () -> Unit,
    setPin: (String) -> Unit,
    setErroPin: (String) -> Unit,
    setVerificando: (Boolean) -> Unit
) {
    try {
        val correto = withContext(Dispatchers.IO) {
            ParentalControlManager.verifyPin(context, pin())
        }
        // The PIN is cleared whether it was right or wrong.
        setPin("")
        if (correto) {
            onConfirmado()
        } else {
            setErroPin("PIN incorreto. Tente novamente.")
        }
    } finally {
        // The verifying flag is reset even if the check throws or the coroutine is cancelled.
        setVerificando(false)
    }
}
