/*
 * Runs the PIN check for global search, clears the typed PIN on either result, then confirms or
 * shows an error message.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun dialogoPinBuscaGlobalVerificar(
    context: Context,
    pin: MutableState<String>,
    erroPin: MutableState<String>,
    verificando: MutableState<Boolean>,
    onConfirmado: () -> Unit
) {
    try {
        val correto = dialogoPinBuscaGlobalCorreto(context, pin)
        
        pin.value = ""
        
        if (correto) {
            onConfirmado()
        } else {
            erroPin.value = "PIN incorreto. Tente novamente."
        }
    } finally {
        // The flag is reset even if the check throws or is cancelled, so it cannot stay on.
        verificando.value = false
    }
}
