/*
 * Maps a grid index to its key by passing the index and its movie to key.
 */
package com.privevia.player.presentation.screen

import com.privevia.player.domain.Movie

class MovieListItemsKey(
  private val key: (Int, Movie) -> Any,
  private val items: List<Movie>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(index, items[index])
}
