/*
 * Renders the season card at a list index, attaching the restored focus requester only when that
 * season equals temporadaFoco.
 */
package com.privevia.player.presentation.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

class DetalhesTemporadaItem(
    private val items: List<Int>,
    private val temporadaFoco: Int?,
    private val focoTemporadaRestaurada: FocusRequester?,
    private val onSelecionarTemporada: (Int) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val temporada = items[index]
        // Cards for other seasons get null, so only the matching season can take restored focus;
        // the click reports the season number.
        TemporadaCardTv(
            temporada,
            if (temporadaFoco == temporada) focoTemporadaRestaurada else null,
            { onSelecionarTemporada(temporada) }
        )
    }
}
