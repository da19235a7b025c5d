/*
 * Adapts a span function that takes the movie into the index-only form the grid expects, looking
 * the movie up by index.
 */
package com.privevia.player.presentation.screen

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.privevia.player.domain.Movie

class MovieListItemsSpan(
  private val span: (LazyGridItemSpanScope, Int, Movie) -> GridItemSpan,
  private val items: List<Movie>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, index, items[index])
}
