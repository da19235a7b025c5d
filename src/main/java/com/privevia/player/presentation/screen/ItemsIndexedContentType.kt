package com.privevia.player.presentation.screen

// All items share the same (null) content type
class ItemsIndexedContentType<T>(private val items: List<T>) : Function1<Int, Any?> {

    /**
     * All items share a null content type; the read only bounds-checks the index.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
