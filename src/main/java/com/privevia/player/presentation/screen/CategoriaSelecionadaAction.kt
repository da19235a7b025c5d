/*
 * When invoked, stores the category's id as the last selected id and changes nothing else.
 */
package com.privevia.player.presentation.screen

import androidx.compose.runtime.MutableState

import com.privevia.player.domain.Category

private class CategoriaSelecionadaAction(
    private val ultimaCategoriaSelecionadaId: MutableState<String?>,
    private val categoria: Category
) : Function0<Unit> {

    override fun invoke() {
        ultimaCategoriaSelecionadaId.value = categoria.id
    }
}
