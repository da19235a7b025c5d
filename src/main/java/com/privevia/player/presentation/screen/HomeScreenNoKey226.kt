/*
 * Function object that ignores its argument and always returns null.
 */
package com.privevia.player.presentation.screen

object HomeScreenNoKey226 : (Any?) -> Any? { override operator fun invoke(item: Any?): Any? = null }
