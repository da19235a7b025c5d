package com.privevia.player.presentation.screen

/**
 * Maps every item, null included, to null, so every item shares one content type.
 */
object NullRecentesContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
