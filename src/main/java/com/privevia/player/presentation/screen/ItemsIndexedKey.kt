package com.privevia.player.presentation.screen

// Builds the grid item key from the index and the item at that index
class ItemsIndexedKey<T>(private val key: (Int, T) -> Any, private val items: List<T>) : Function1<Int, Any> {

    /**
     * List.get throws if the index is out of range.
     */
    override operator fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
