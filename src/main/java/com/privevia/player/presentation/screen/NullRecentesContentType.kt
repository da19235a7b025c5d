/*
 * A content type function that ignores its item and always returns null.
 */
package com.privevia.player.presentation.screen

object NullRecentesContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
