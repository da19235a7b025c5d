package com.privevia.player.presentation.screen

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.privevia.player.domain.Series

class ItemsIndexedContent<T>(private val items: List<T>, private val focoSerieRestaurada: FocusRequester, private val ultimaSerieId: MutableState<String?>, private val serieFocoId: MutableState<String?>, private val serieEmFoco: MutableState<Series?>, private val serieSelecionada: MutableState<Series?>) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
    // The cast throws ClassCastException unless every element is a Series.
    val serie: Series = this.items.get(index) as Series;
    // Only the series whose focus is being restored receives the focus requester
    SerieCardTv(serie, if (serie.id == this.serieFocoId.value) this.focoSerieRestaurada else null, remember(serie, this.ultimaSerieId) {
      {
        // Focusing a card records it as last seen but does not mark it for focus restore.
        this.serieEmFoco.value = serie;
        this.ultimaSerieId.value = serie.id;
      }
    }, remember(this.ultimaSerieId, serie, this.serieFocoId) {
      {
        // Selecting marks this series for focus restore, so its card gets the focus requester.
        this.ultimaSerieId.value = serie.id;
        this.serieFocoId.value = serie.id;
        this.serieSelecionada.value = serie;
      }
    });
  }
}
