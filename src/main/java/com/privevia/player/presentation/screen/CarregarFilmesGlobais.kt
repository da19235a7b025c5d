package com.privevia.player.presentation.screen

import com.privevia.player.data.HomeCacheManager
import com.privevia.player.data.IptvApiService
import com.privevia.player.domain.Movie
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun carregarFilmesGlobais(
    filmesCache: List<Movie>?
): List<Movie> {
    // A non-empty cache is always returned as is; the category query still runs, but its result is
    // discarded and a failure is ignored.
    if (!filmesCache.isNullOrEmpty()) {
        try {
            IptvApiService.carregarCategoriasFilmes()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Mantém cache local se a consulta de categorias falhar.
        }

        return filmesCache
    }

    return try {
        val categorias = IptvApiService.carregarCategoriasFilmes()
        // Any failing category makes awaitAll throw, so the whole movie load yields an empty list
        // (coroutineScope keeps the failure from cancelling the caller); distinctBy keeps the first
        // movie per id.
        val filmes = coroutineScope {
            categorias.map { categoria ->
                async { IptvApiService.carregarFilmes(categoria.id) }
            }.awaitAll()
        }.flatten()
            .distinctBy { it.id }

        // An empty result is never passed to salvarFilmes.
        if (filmes.isNotEmpty()) {
            HomeCacheManager.salvarFilmes(filmes)
        }

        filmes
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        emptyList()
    }
}
