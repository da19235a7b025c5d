package com.privevia.player.presentation.screen

// Default content type of an item: none.
object ItemKeyNull : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets a null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
