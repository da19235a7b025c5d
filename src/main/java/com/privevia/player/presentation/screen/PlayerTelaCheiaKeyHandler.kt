/*
 * Builds the fullscreen player's remote-key handler. Up cycles the screen format and saves its
 * title in preferences. OK shows the info overlay if it is hidden. A second OK while the overlay
 * shows hides it, zeroes the last-OK timestamp and calls onVoltar. Other keys are not consumed.
 */
package com.privevia.player.presentation.screen

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal fun playerTelaCheiaKeyHandler(
    preferenciasPlayer: SharedPreferences,
    onVoltar: () -> Unit,
    formatoTela: MutableState<FormatoTelaTv>,
    mostrarInformacoes: MutableState<Boolean>,
    ultimoOkMs: MutableLongState,
    cicloInformacoes: MutableIntState
): (KeyEvent) -> Boolean = { evento ->
    val okPressionado = evento.type == KeyEventType.KeyDown && (
        evento.key == Key.Enter || evento.key == Key.NumPadEnter || evento.key == Key.DirectionCenter
    )

    when {
        evento.type == KeyEventType.KeyDown && evento.key == Key.DirectionUp -> {
            formatoTela.value = formatoTela.value.proximo()
            // Storing the title means the saved format is looked up by title. apply() writes in
            // the background, so the key handler does not block.
            preferenciasPlayer.edit()
                .putString("formato_tela_padrao", formatoTela.value.titulo)
                .apply()
            true
        }
        okPressionado -> {
            if (mostrarInformacoes.value) {
                mostrarInformacoes.value = false
                ultimoOkMs.longValue = 0L
                onVoltar()
            } else {
                mostrarInformacoes.value = true
                // Each new showing bumps the counter, so observers get a changed value even when
                // the flag alone would look the same.
                cicloInformacoes.intValue += 1
            }
            true
        }
        else -> false
    }
}
