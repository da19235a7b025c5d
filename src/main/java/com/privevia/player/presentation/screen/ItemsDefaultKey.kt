/*
 * Key function that returns null for every item, whatever its value.
 */
package com.privevia.player.presentation.screen

object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
