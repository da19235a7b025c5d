/*
 * Turns a per-category key function into an index-based key lookup over the given category list.
 */
package com.privevia.player.presentation.screen

import com.privevia.player.domain.Category

class ItemKeyLookup(
    private val key: (Category) -> Any,
    private val items: List<Category>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
