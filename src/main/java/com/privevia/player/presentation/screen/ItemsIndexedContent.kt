/*
 * Renders the series card at a grid index and passes it two lambdas over shared states: one
 * records the series as in focus and as the last id, the other also stores its id for focus
 * restoration and marks it selected, so this card receives the restore requester on later
 * recompositions.
 */
package com.privevia.player.presentation.screen

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.privevia.player.domain.Series

class ItemsIndexedContent(private val items: List<Series>, private val focoSerieRestaurada: FocusRequester, private val ultimaSerieId: MutableState<String?>, private val serieFocoId: MutableState<String?>, private val serieEmFoco: MutableState<Series?>, private val serieSelecionada: MutableState<Series?>) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
    // The index must lie within items, or this throws.
    val serie = items[index]
    // Only the series whose focus is being restored receives the focus requester
    SerieCardTv(serie, if (serie.id == serieFocoId.value) focoSerieRestaurada else null, remember(serie, ultimaSerieId) {
      {
        serieEmFoco.value = serie
        ultimaSerieId.value = serie.id
      }
    }, remember(ultimaSerieId, serie, serieFocoId) {
      {
        // The keys are the state holders, not their values, so this lambda is kept across changes
        // to the values.
        ultimaSerieId.value = serie.id
        serieFocoId.value = serie.id
        serieSelecionada.value = serie
      }
    })
  }
}
