/*
 * Checks the parental PIN off the main thread and updates the dialog's shared state: pin, error
 * text and verifying flag.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privevia.player.data.ParentalControlManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Verifica PIN e chama [onConfirmado] se correto. */
internal suspend fun dialogoPinHomeVerificar(
    context: Context?,
    pin: MutableState<String>,
    verificando: MutableState<Boolean>,
    erroPin: MutableState<String>,
    onConfirmado: () -> Unit,
) {
    try {
        val correto = withContext(Dispatchers.IO) {
            // context must be non-null; otherwise the !! throws.
            ParentalControlManager.verifyPin(context!!, pin.value)
        }
        // Cleared on both outcomes, before the callback runs.
        pin.value = ""
        if (correto) onConfirmado()
        else erroPin.value = "PIN incorreto. Tente novamente."
    } finally {
        // Resets even when verification throws or is cancelled.
        verificando.value = false
    }
}
