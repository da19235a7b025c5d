/*
 * Returns the series list for global search. A non-empty cache is returned unchanged after a
 * category query whose failure is ignored. Otherwise each category's series are loaded
 * concurrently in the caller's scope, merged, kept to the first series per id, and saved to the
 * cache when non-empty.
 */
package com.privevia.player.presentation.screen

import com.privevia.player.data.HomeCacheManager
import com.privevia.player.data.IptvApiService
import com.privevia.player.domain.Series
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.carregarSeriesGlobais(
    seriesCache: List<Series>?
): List<Series> {
    if (!seriesCache.isNullOrEmpty()) {
        try {
            IptvApiService.carregarCategoriasSeries()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Mantém cache local se a consulta de categorias falhar.
        }

        return seriesCache
    }

    return try {
        val categorias = IptvApiService.carregarCategoriasSeries()
        val series = categorias.map { categoria ->
            async {
                try {
                    IptvApiService.carregarSeries(categoria.id)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    emptyList()
                }
            }
        }.awaitAll().flatten()
            .distinctBy { it.id }

        if (series.isNotEmpty()) {
            HomeCacheManager.salvarSeries(series)
        }

        series
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // Reached when the category query or the cache save fails, yielding an empty list.
        emptyList()
    }
}
