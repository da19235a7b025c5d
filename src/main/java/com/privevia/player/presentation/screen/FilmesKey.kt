/*
 * Adapts a per-movie key function into an index-based lookup over a fixed movie list.
 */
package com.privevia.player.presentation.screen

import com.privevia.player.domain.Movie

class FilmesKey(
    private val key: (Movie) -> Any?,
    private val items: List<Movie>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
