/*
 * Builds the full channel list: it reuses a non-empty cache, or else loads every category, fetches
 * their channels concurrently, merges them and caches the result.
 */
package com.privevia.player.presentation.screen

import com.privevia.player.data.HomeCacheManager
import com.privevia.player.data.IptvApiService
import com.privevia.player.domain.Channel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun carregarCanaisGlobais(
    canaisCache: List<Channel>?
): List<Channel> {
    // A null or empty cache falls through to a fresh load.
    if (!canaisCache.isNullOrEmpty()) return canaisCache

    return try {
        val categorias = IptvApiService.carregarCategorias()
        coroutineScope {
            // Each category is fetched in its own async; a failing category yields an empty list,
            // so the others still load.
            categorias.map { cat ->
                async { carregarCanaisCategoria(cat) }
            }.awaitAll()
        }.flatten().distinctBy { it.id }.also {
            // An empty result is not saved, so the next call tries the network again.
            if (it.isNotEmpty()) HomeCacheManager.salvarCanais(it)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) { emptyList() }
}
