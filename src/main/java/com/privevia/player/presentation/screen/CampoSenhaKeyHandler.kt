/*
 * Builds a key handler for the password field. OK-type keys toggle the shared show-password state,
 * and Left moves focus to the given requester; returning true consumes the event.
 */
package com.privevia.player.presentation.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private fun campoSenhaKeyHandler(
    focoCampoSenha: FocusRequester,
    mostrarSenha: MutableState<Boolean>
): (KeyEvent) -> Boolean = { evento ->
    if (evento.type != KeyEventType.KeyDown) {
        // Key-up and other event types pass through, so one press toggles visibility exactly once.
        false
    } else {
        when (evento.key) {
            Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                mostrarSenha.value = !mostrarSenha.value
                true
            }
            Key.DirectionLeft -> {
                focoCampoSenha.requestFocus()
                true
            }
            else -> false
        }
    }
}
