/*
 * Turns a per-Movie key function into one that takes an index by looking up the Movie in items.
 */
package com.privevia.player.presentation.screen

class HomeScreenItemKey226(
    private val key: (com.privevia.player.domain.Movie) -> Any?,
    private val items: List<com.privevia.player.domain.Movie>
) : (Int) -> Any? { override operator fun invoke(index: Int): Any? = key(items[index]) }
