/*
 * Checks the entered PIN on the IO dispatcher. The PIN field is cleared whatever the outcome, then
 * onConfirmado runs on a match or erroPin gets a message otherwise.
 */
package com.privevia.player.presentation.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.privevia.player.data.ParentalControlManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ConfirmarPinCategoriaFilmes(
    private val pin: MutableState<String>,
    private val erroPin: MutableState<String>,
    private val verificando: MutableState<Boolean>,
    private val context: Context,
    private val onConfirmado: () -> Unit
) {

    suspend operator fun invoke() {
        try {
            val correto = withContext(Dispatchers.IO) {
                ParentalControlManager.verifyPin(context, pin.value)
            }
            pin.value = ""
            if (correto) {
                onConfirmado()
            } else {
                erroPin.value = "PIN incorreto. Tente novamente."
            }
        } finally {
            // Because this is in finally, verificando is reset even when verifyPin throws or the
            // coroutine is cancelled.
            verificando.value = false
        }
    }
}
