package com.privevia.player.presentation.screen

import com.privevia.player.domain.Movie

private class ItemsIndexedKey(
    private val items: List<Movie>,
    private val key: (index: Int, item: Movie) -> Any
) : Function1<Int, Any?> {

    /**
     * List.get throws if the index is out of range.
     */
    override fun invoke(index: Int): Any? {
        return key.invoke(index, items.get(index))
    }
}
