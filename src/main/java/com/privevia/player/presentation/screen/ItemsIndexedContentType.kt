package com.privevia.player.presentation.screen

import com.privevia.player.domain.Movie

private class ItemsIndexedContentType(
    private val items: List<Movie>
) : Function1<Int, Any?> {

    /**
     * All items share a null content type; the get only bounds-checks the index.
     */
    override fun invoke(index: Int): Any? {
        items.get(index)
        return null
    }
}
