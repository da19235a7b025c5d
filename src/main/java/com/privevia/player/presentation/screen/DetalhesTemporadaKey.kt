/*
 * Computes the item key by passing index and item to key.
 */
package com.privevia.player.presentation.screen

class DetalhesTemporadaKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
