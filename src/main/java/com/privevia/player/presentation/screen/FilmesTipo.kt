/*
 * Maps an index to the content type computed for the movie at that position.
 */
package com.privevia.player.presentation.screen

import com.privevia.player.domain.Movie

class FilmesTipo(
    private val contentType: (Movie) -> Any?,
    private val items: List<Movie>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
