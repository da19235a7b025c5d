/*
 * Handles key presses on the player. A confirm key shows the panel and consumes the event when the
 * controls are hidden. When they are shown, the key pushes the hide deadline out and lets the
 * event pass on.
 */
package com.privevia.player.presentation.screen

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class MoviePlayerKeyListener(
  private val mostrarControlesState: MutableState<Boolean>,
  private val momentoParaEsconderState: MutableLongState,
) : (KeyEvent) -> Boolean {
  override fun invoke(evento: KeyEvent): Boolean {
    // Key-up and all other event types are never consumed.
    if (evento.type != KeyEventType.KeyDown) {
      return false
    }
    return when (evento.key) {
      Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
        if (!mostrarControlesState.value) {
          mostrarPainel(mostrarControlesState, momentoParaEsconderState)
          true
        } else {
          // Deadline is five seconds from now, in epoch milliseconds.
          momentoParaEsconderState.longValue = System.currentTimeMillis() + 5000L
          false
        }
      }

      else -> false
    }
  }
}
