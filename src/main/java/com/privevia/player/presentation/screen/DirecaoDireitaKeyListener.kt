/*
 * Handles key events for D-pad right. On KeyDown it passes the filtered channel list and the
 * shared loading, focus-target, preview, column and focus-request states to voltarParaUltimoCanal,
 * and it consumes the key.
 */
package com.privevia.player.presentation.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.privevia.player.domain.Channel

// DPAD_RIGHT → voltar para o último canal.
internal class DirecaoDireitaKeyListener(
    private val canaisFiltrados: List<Channel>,
    private val carregandoCanais: MutableState<Boolean>,
    private val canalFocoAlvoId: MutableState<String?>,
    private val canalPreview: MutableState<Channel?>,
    private val colunaFocoDesejada: MutableState<String>,
    private val solicitarFocoCanal: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(evento: KeyEvent): Boolean {
            if (evento.key == Key.DirectionRight) {
                // Auto-repeated KeyDowns are also KeyDown, so holding the key calls
                // voltarParaUltimoCanal once per repeat.
                if (evento.type == KeyEventType.KeyDown) {
                    voltarParaUltimoCanal(
                        canaisFiltrados,
                        carregandoCanais,
                        canalFocoAlvoId,
                        canalPreview,
                        colunaFocoDesejada,
                        solicitarFocoCanal,
                    )
                }
                // Both KeyDown and KeyUp of D-pad right are consumed, so no other handler also
                // acts on the same press.
                return true
            }
            // Every other key passes through unconsumed.
            return false
        }
}
