/*
 * Fetches one category's channels through the shared semaphore and catalog cache, turning an
 * ordinary failure into a warning and an empty list so one bad category does not abort loading
 * favourites.
 */
package com.privevia.player.presentation.screen

import androidx.compose.runtime.MutableState
import com.privevia.player.domain.Category
import com.privevia.player.domain.Channel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Semaphore

internal class CarregamentoCanaisFavoritos(
    private val categoria: Category,
    private val limiteConsultas: Semaphore,
    private val cacheCatalogo: CacheCatalogoTv,
    private val avisoCatalogo: MutableState<String>
) {
    suspend fun carregar(): List<Channel> {
        return try {
            consultarCanaisTv(
                limiteConsultas,
                cacheCatalogo,
                avisoCatalogo,
                categoria.id
            )
        } catch (erro: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops rather than recording
            // a warning.
            throw erro
        } catch (erro: Exception) {
            // Overwrites any earlier warning, and the caller gets no channels for this category.
            avisoCatalogo.value =
                "${descreverFalhaCatalogoTv(erro)} Alguns favoritos não puderam ser atualizados."
            emptyList()
        }
    }
}
