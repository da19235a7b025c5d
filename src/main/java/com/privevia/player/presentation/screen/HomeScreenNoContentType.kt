/*
 * Function object that ignores its argument and always returns null.
 */
package com.privevia.player.presentation.screen

object HomeScreenNoContentType : (Any?) -> Any? { override operator fun invoke(item: Any?): Any? = null }
