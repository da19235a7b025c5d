/*
 * Loads one category's movies and turns any error other than coroutine cancellation into an empty
 * list; cancellation is rethrown so the coroutine stops.
 */
package com.privevia.player.presentation.screen

import com.privevia.player.data.IptvApiService
import com.privevia.player.domain.Category
import com.privevia.player.domain.Movie
import kotlinx.coroutines.CancellationException

private suspend fun carregarFilmesCategoria(categoria: Category): List<Movie> {
    return try {
        IptvApiService.carregarFilmes(categoria.id)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyList()
    }
}
