/*
 * Builds a key handler that moves focus to the given requester on a Right key-down and consumes
 * that event.
 */
package com.privevia.player.presentation.screen

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private fun olhoSenhaKeyHandler(focoOlhoSenha: FocusRequester): (KeyEvent) -> Boolean = { evento ->
    if (evento.type != KeyEventType.KeyDown) {
        // Every other key and event type returns false, so it stays unconsumed.
        false
    } else {
        when (evento.key) {
            Key.DirectionRight -> {
                focoOlhoSenha.requestFocus()
                true
            }
            else -> false
        }
    }
}
