/*
 * A key function that ignores its item and always returns null.
 */
package com.privevia.player.presentation.screen

object NullContinuarKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
