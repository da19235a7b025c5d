/*
 * Immutable movie record in which id, name, posterUrl, streamUrl and categoryId are required, and
 * the descriptive fields are optional.
 */
package com.privevia.player.domain

data class Movie(
    val id: String,
    val name: String,
    val posterUrl: String,
    val streamUrl: String,
    val categoryId: String,
    val plot: String = "",
    val year: String = "",
    val genre: String = "",
    val rating: String = "",
    val duration: String = ""
)
