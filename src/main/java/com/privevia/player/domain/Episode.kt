/*
 * Immutable episode record placed by season and episodeNumber; extension defaults to mp4 when
 * omitted.
 */
package com.privevia.player.domain

data class Episode(
    val id: String,
    val title: String,
    val season: Int,
    val episodeNumber: Int,
    val streamUrl: String,
    val extension: String = "mp4",
    val info: String = ""
)
