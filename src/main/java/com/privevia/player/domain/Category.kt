/*
 * A plain category holding an id and a name, compared by value.
 */
package com.privevia.player.domain

data class Category(
    val id: String,
    val name: String
)
