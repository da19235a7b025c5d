/*
 * Turns a per-Series content-type function into one that takes an index by looking up the Series
 * in items.
 */
package com.privevia.player.presentation.screen

class HomeScreenSeriesContentType(
    private val contentType: (com.privevia.player.domain.Series) -> Any?,
    private val items: List<com.privevia.player.domain.Series>
) : (Int) -> Any? { override operator fun invoke(index: Int): Any? = contentType(items[index]) }
