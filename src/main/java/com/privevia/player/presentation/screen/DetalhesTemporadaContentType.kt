package com.privevia.player.presentation.screen

/**
 * Null items also map to null, so every index yields null.
 */
class DetalhesTemporadaContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    // The item is read, but every season shares the same (null) content type.
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
