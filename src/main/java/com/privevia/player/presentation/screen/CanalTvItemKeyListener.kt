/*
 * Tells a short OK press from a long one on a channel row. KeyDown starts a coroutine in scope
 * that waits 700 ms. If the key is still held when the wait ends, it toggles the favorite and sets
 * pressaoLongaExecutada. KeyUp cancels that coroutine and opens the channel only if the press was
 * short and its KeyDown was seen here. The three MutableStates are shared with the caller and
 * carry one press from its KeyDown to its KeyUp.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.privevia.player.data.FavoritesManager
import com.privevia.player.domain.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Enter/DPAD_CENTER: toque curto abre o canal; pressão longa (700 ms) alterna o favorito.
internal class CanalTvItemKeyListener(
    private val scope: CoroutineScope,
    private val onAbrir: () -> Unit,
    private val okPressionado: MutableState<Boolean>,
    private val pressaoLongaExecutada: MutableState<Boolean>,
    private val tarefaPressaoLonga: MutableState<Job?>,
    private val context: Context,
    private val canal: Channel,
    private val onFavoritoAlterado: (Channel, Boolean) -> Unit,
    private val favorito: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(evento: KeyEvent): Boolean {
            if (evento.key == Key.Enter || evento.key == Key.NumPadEnter || evento.key == Key.DirectionCenter) {
                when (evento.type) {
                    KeyEventType.KeyDown -> {
                        // Auto-repeated KeyDowns of a held key arrive with okPressionado already
                        // true, so they do not restart the 700 ms timer. Holding OK for two
                        // seconds therefore toggles the favorite once.
                        if (!okPressionado.value) {
                            okPressionado.value = true
                            pressaoLongaExecutada.value = false
                            // Cancels any leftover timer so that two jobs can never both toggle
                            // the favorite.
                            tarefaPressaoLonga.value?.cancel()
                            tarefaPressaoLonga.value = scope.launch {
                                delay(700)
                                // Checked after the delay because only a KeyUp sets okPressionado
                                // back to false. A release at 300 ms leaves this false, so nothing
                                // is toggled.
                                if (okPressionado.value) {
                                    pressaoLongaExecutada.value = true
                                    favorito.value = FavoritesManager.alternar(context, canal)
                                    onFavoritoAlterado(canal, favorito.value)
                                }
                            }
                        }
                    }
                    KeyEventType.KeyUp -> {
                        tarefaPressaoLonga.value?.cancel()
                        tarefaPressaoLonga.value = null
                        // Read before the reset below. A press that already toggled the favorite
                        // must not also open the channel on release, nor one whose KeyDown this
                        // row never saw (the OK that left fullscreen before focus came here).
                        val foiLongo = pressaoLongaExecutada.value
                        val viuKeyDown = okPressionado.value
                        // Both flags are reset on every release, so the next press starts clean.
                        okPressionado.value = false
                        pressaoLongaExecutada.value = false
                        if (!foiLongo && viuKeyDown) {
                            onAbrir()
                        }
                    }
                    else -> {}
                }
                // Every event of the OK keys is consumed, KeyUp included, so no outer handler also
                // reacts to the same press.
                return true
            }
            return false
        }
}
