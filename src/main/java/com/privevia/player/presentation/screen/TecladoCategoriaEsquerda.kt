/*
 * Key handler for the category column that takes over the Left arrow. On key down it calls
 * voltarParaCategoriaSelecionada with the selection, the category list and the focus holders.
 * Every other key returns false and is left unhandled.
 */
package com.privevia.player.presentation.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.privevia.player.domain.Category

internal class TecladoCategoriaEsquerda(
    private val categoriaSelecionada: MutableState<String>,
    private val categorias: MutableState<List<Category>>,
    private val categoriaFocoAlvoId: MutableState<String?>,
    private val colunaFocoDesejada: MutableState<String>,
    private val solicitarFocoCategoria: MutableIntState
) : (KeyEvent) -> Boolean {
    override fun invoke(evento: KeyEvent): Boolean {
        return if (evento.key == Key.DirectionLeft) {
            if (evento.type == KeyEventType.KeyDown) voltarParaCategoriaSelecionada(
                categoriaSelecionada = categoriaSelecionada,
                categorias = categorias,
                categoriaFocoAlvoId = categoriaFocoAlvoId,
                colunaFocoDesejada = colunaFocoDesejada,
                solicitarFocoCategoria = solicitarFocoCategoria
            )
            // True is returned for every Left event, including key up, so the whole press is
            // consumed. Only KeyDown triggers the move back.
            true
        } else {
            false
        }
    }
}
