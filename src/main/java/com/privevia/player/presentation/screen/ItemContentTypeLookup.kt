/*
 * Adapts a per-category content-type function into an index-based lookup by reading the category
 * at that list position.
 */
package com.privevia.player.presentation.screen

import com.privevia.player.domain.Category

class ItemContentTypeLookup(
    private val contentType: (Category) -> Any?,
    private val items: List<Category>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
