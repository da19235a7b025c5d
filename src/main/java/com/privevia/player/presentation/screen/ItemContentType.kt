/*
 * Maps a lazy list index to the content type of the series at that position.
 */
package com.privevia.player.presentation.screen

import com.privevia.player.domain.Series

class ItemContentType(
	private val contentType: (Series) -> Any?,
	private val items: List<Series>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = contentType(items[index])
}
