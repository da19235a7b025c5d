package com.privevia.player.presentation.screen

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Computes the grid span from the index and the item at that index
class ItemsIndexedSpan<T>(private val span: (LazyGridItemSpanScope, Int, T) -> GridItemSpan, private val items: List<T>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  /**
   * The scope is passed through so the span lambda can read maxLineSpan; an out-of-range index
   * throws.
   */
  override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
    return span(scope, index, items[index])
  }
}
