/*
 * Immutable series record that, unlike Movie, has no streamUrl; only the descriptive fields have
 * defaults.
 */
package com.privevia.player.domain

data class Series(
    val id: String,
    val name: String,
    val posterUrl: String,
    val categoryId: String,
    val plot: String = "",
    val year: String = "",
    val genre: String = "",
    val rating: String = "",
    val releaseDate: String = ""
)
