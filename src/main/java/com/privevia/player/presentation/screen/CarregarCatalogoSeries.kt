/*
 * Produces the series list for the home catalog. A non-null cache is returned as it is; otherwise
 * up to six series categories are fetched, loaded concurrently in this scope, merged without
 * duplicate ids and saved to HomeCacheManager. Other failures give an empty list, while
 * cancellation is rethrown.
 */
package com.privevia.player.presentation.screen

import com.privevia.player.data.HomeCacheManager
import com.privevia.player.data.IptvApiService
import com.privevia.player.domain.Series
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.carregarCatalogoSeries(seriesEmCache: List<Series>?): List<Series> {
    if (seriesEmCache != null) {
        // With a cache present the categories are still requested, but the result is ignored
        try {
            IptvApiService.carregarCategoriasSeries()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine stops; the broad Exception catch
            // below would otherwise swallow it.
            throw e
        } catch (_: Exception) {
        }
        return seriesEmCache
    }

    return try {
        // With ten categories, only the first six are loaded, each in its own async child. If any
        // child fails, awaitAll throws, and the catch returns emptyList.
        val categorias = IptvApiService.carregarCategoriasSeries().take(6)
        val seriesCarregadas = categorias.map { categoria ->
            async { carregarSeriesCategoria(categoria) }
        }.awaitAll().flatten().distinctBy { it.id }
        if (seriesCarregadas.isNotEmpty()) {
            // An empty result is not cached, so the next call with a null cache tries the network
            // again.
            HomeCacheManager.salvarSeries(seriesCarregadas)
        }
        seriesCarregadas
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        emptyList()
    }
}
