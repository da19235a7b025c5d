/*
 * Screen scaling modes for episode playback, each with its displayed label.
 */
package com.privevia.player.presentation.screen

internal enum class FormatoTelaEpisodio(val titulo: String) {
    AJUSTAR("AJUSTAR"),
    PREENCHER("PREENCHER"),
    ZOOM("ZOOM"),
    FORMATO_16_9("16:9"),
    FORMATO_4_3("4:3")
}
