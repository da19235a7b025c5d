package com.privevia.player.presentation.screen

import com.privevia.player.domain.Movie

class MovieListItemsContentType(
  private val items: List<Movie>,
) : (Int) -> Any? {
  // No content type is used; the item is still read so the index is checked.
  override fun invoke(index: Int): Any? {
    items[index]
    // Returning null puts every item in the same default content type.
    return null
  }
}
