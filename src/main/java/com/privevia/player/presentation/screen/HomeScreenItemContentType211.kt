/*
 * Turns a per-Movie content-type function into one that takes an index by looking up the Movie in
 * items.
 */
package com.privevia.player.presentation.screen

class HomeScreenItemContentType211(
    private val contentType: (com.privevia.player.domain.Movie) -> Any?,
    private val items: List<com.privevia.player.domain.Movie>
) : (Int) -> Any? { override operator fun invoke(index: Int): Any? = contentType(items[index]) }
