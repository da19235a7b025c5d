/*
 * Fetches one category's channels from the API service, and turns any failure into an empty list.
 */
package com.privevia.player.presentation.screen

import com.privevia.player.data.IptvApiService
import com.privevia.player.domain.Category
import com.privevia.player.domain.Channel
import kotlinx.coroutines.CancellationException

internal suspend fun carregarCanaisCategoria(categoria: Category): List<Channel> {
    return try {
        IptvApiService.carregarCanais(categoria.id)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the caller's coroutine still stops instead of getting an
        // empty result.
        throw e
    } catch (e: Exception) {
        emptyList()
    }
}
