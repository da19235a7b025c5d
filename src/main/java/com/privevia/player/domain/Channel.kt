/*
 * Immutable value describing one channel: its id, display name, logo, stream address and category.
 */
package com.privevia.player.domain

data class Channel(
    val id: String,
    val name: String,
    val logoUrl: String,
    val streamUrl: String,
    val category: String
)
