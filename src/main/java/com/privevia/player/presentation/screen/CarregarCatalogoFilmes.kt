/*
 * Supplies the movie list for a screen. A non-null cache is returned as is. Otherwise movies from
 * up to six categories are fetched in parallel, deduplicated by id and saved when non-empty.
 */
package com.privevia.player.presentation.screen

import com.privevia.player.data.HomeCacheManager
import com.privevia.player.data.IptvApiService
import com.privevia.player.domain.Movie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun carregarCatalogoFilmes(
    filmesEmCache: List<Movie>?,
    scope: CoroutineScope,
): List<Movie> {
    // Com cache: ainda consulta as categorias no backend, ignora o resultado e devolve o cache
    if (filmesEmCache != null) {
        // Cancellation is rethrown so the calling coroutine still stops; any other failure is
        // ignored.
        try {
            IptvApiService.carregarCategoriasFilmes()
        } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { }
        return filmesEmCache
    }
    // Sem cache: carrega os filmes das primeiras categorias
    val cats = try {
        // If categories cannot be loaded there is nothing to fetch, so an empty list is returned.
        IptvApiService.carregarCategoriasFilmes()
    } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { return emptyList() }
    return try {
        val top = cats.take(6)
        // Each category loads in its own child of scope; a failing category yields an empty list
        // rather than failing awaitAll.
        val raw = top.map { cat -> scope.async { try { IptvApiService.carregarFilmes(cat.id) } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { emptyList() } } }.awaitAll().flatten()
        // Ids 7, 7, 9 across categories keep only the first copies: 7, 9.
        val filmesUnicos = raw.distinctBy { it.id }
        // An empty result is not saved to the cache.
        if (filmesUnicos.isNotEmpty()) HomeCacheManager.salvarFilmes(filmesUnicos)
        filmesUnicos
    } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { emptyList() }
}
