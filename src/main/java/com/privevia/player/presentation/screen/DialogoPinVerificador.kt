/*
 * Suspend action that checks the entered PIN with ParentalControlManager.verifyPin on
 * Dispatchers.IO. It then clears the PIN field and either calls onConfirmado or sets an error
 * message.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privevia.player.data.ParentalControlManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Verifica o PIN digitado no dispatcher de IO e sempre limpa a flag `verificando` ao terminar.
internal class DialogoPinVerificador(
    private val onConfirmado: () -> Unit,
    private val context: Context,
    private val pin: MutableState<String>,
    private val erroPin: MutableState<String>,
    private val verificando: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
            try {
                val pinCorreto = withContext(Dispatchers.IO) {
                    ParentalControlManager.verifyPin(context, pin.value)
                }
                // Cleared after both right and wrong answers, so a new attempt starts from an
                // empty field.
                pin.value = ""
                if (pinCorreto) {
                    onConfirmado()
                } else {
                    erroPin.value = "PIN incorreto. Tente novamente."
                }
            } finally {
                // Kept in finally so the flag never stays set after verification throws or the
                // coroutine is cancelled.
                verificando.value = false
            }
        }
}
