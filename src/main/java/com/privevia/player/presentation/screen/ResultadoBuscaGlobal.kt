/*
 * Wraps a movie, series or channel in one type, so a single list can hold all three.
 */
package com.privevia.player.presentation.screen

import com.privevia.player.domain.Channel
import com.privevia.player.domain.Movie
import com.privevia.player.domain.Series

/**
 * Being sealed, a when over these three cases can be exhaustive without an else branch.
 */
sealed class ResultadoBuscaGlobal {
    data class Filme(val item: Movie) : ResultadoBuscaGlobal()
    data class Serie(val item: Series) : ResultadoBuscaGlobal()
    data class Canal(val item: Channel) : ResultadoBuscaGlobal()
}
