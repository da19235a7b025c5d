/*
 * Fetches one category's series, turning any failure except coroutine cancellation into an empty
 * list.
 */
package com.privevia.player.presentation.screen

import com.privevia.player.data.IptvApiService
import com.privevia.player.domain.Category
import com.privevia.player.domain.Series

internal suspend fun carregarSeriesCategoria(cat: Category): List<Series> =
    try { IptvApiService.carregarSeries(cat.id) } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { emptyList() }
