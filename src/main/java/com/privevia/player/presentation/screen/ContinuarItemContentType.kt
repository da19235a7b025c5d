/*
 * Adapts a per-item content type function so that it takes a list index instead.
 */
package com.privevia.player.presentation.screen

class ContinuarItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
