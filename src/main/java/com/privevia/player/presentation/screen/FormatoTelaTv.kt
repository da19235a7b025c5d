/*
 * Screen scaling modes for live TV, with labels and cyclic advance.
 */
package com.privevia.player.presentation.screen

internal enum class FormatoTelaTv(val titulo: String) {
    AJUSTAR("AJUSTAR"),
    PREENCHER("PREENCHER"),
    ZOOM("ZOOM"),
    FORMATO_16_9("16:9"),
    FORMATO_4_3("4:3");

    /**
     * FORMATO_4_3 wraps back to AJUSTAR.
     */
    fun proximo(): FormatoTelaTv = entries[(ordinal + 1) % entries.size]
}
