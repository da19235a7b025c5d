/*
 * Turns a per-Series key function into one that takes an index by looking up the Series in items.
 */
package com.privevia.player.presentation.screen

class HomeScreenSeriesKey(
    private val key: (com.privevia.player.domain.Series) -> Any?,
    private val items: List<com.privevia.player.domain.Series>
) : (Int) -> Any? { override operator fun invoke(index: Int): Any? = key(items[index]) }
