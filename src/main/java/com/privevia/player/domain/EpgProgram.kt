/*
 * Immutable guide entry pairing a titulo with its two Long bounds, inicio and fim.
 */
package com.privevia.player.domain

data class EpgProgram(
    val titulo: String,
    val inicio: Long,
    val fim: Long
)
