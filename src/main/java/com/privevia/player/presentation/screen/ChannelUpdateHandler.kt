/*
 * Applies one favourite add or remove to the screen state. The changed channel is merged into the
 * all-channels cache. When the favourites category is selected, the visible list, preview, focus
 * target and error text are also updated. The preview is cleared through definirPreview, which
 * receives the shared reconnection and buffering state.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.privevia.player.domain.Channel
import kotlinx.coroutines.Job

internal class ChannelUpdateHandler(
    private val cacheTodosCanais: MutableState<List<Channel>?>,
    private val categoriaSelecionada: MutableState<String>,
    private val canais: MutableState<List<Channel>>,
    private val context: Context,
    private val appEmSegundoPlano: MutableState<Boolean>,
    private val tvDesbloqueada: MutableState<Boolean>,
    private val canalPreview: MutableState<Channel?>,
    private val geracaoReconexao: MutableLongState,
    private val tarefaReconexao: MutableState<Job?>,
    private val reconexaoAgendada: MutableState<Boolean>,
    private val reconectando: MutableState<Boolean>,
    private val tentativaReconexao: MutableIntState,
    private val inicioBuffering: MutableLongState,
    private val canalFocoAlvoId: MutableState<String?>,
    private val erro: MutableState<String>
) : (Channel, Boolean) -> Unit {
    override fun invoke(canalAlterado: Channel, adicionando: Boolean) {
        // distinctBy keeps the first entry per id, so a copy already cached wins over the changed
        // one, and a null cache starts empty; example: cache [A, B] plus B' stays [A, B].
        val cacheAtualizado = (cacheTodosCanais.value.orEmpty() + canalAlterado)
            .distinctBy { it.id }
        cacheTodosCanais.value = cacheAtualizado
        // Only the virtual favourites category reflects the change in the visible list
        if (categoriaSelecionada.value != CATEGORIA_FAVORITOS) return
        // Adding dedupes by id, so a repeated add leaves one entry; removing drops every entry
        // with that id.
        val favoritosAtualizados = if (adicionando) {
            (canais.value + canalAlterado).distinctBy { it.id }
        } else {
            canais.value.filterNot { it.id == canalAlterado.id }
        }
        canais.value = favoritosAtualizados
        // Removing the last favourite clears the preview and the focus target and shows the empty
        // message.
        if (favoritosAtualizados.isEmpty()) {
            definirPreview(context, appEmSegundoPlano, tvDesbloqueada, canalPreview, geracaoReconexao, tarefaReconexao, reconexaoAgendada, reconectando, tentativaReconexao, inicioBuffering, null)
            canalFocoAlvoId.value = null
            erro.value = "Nenhum canal favorito."
        } else {
            erro.value = ""
            // Only removing the channel currently previewed clears the preview; adding a channel,
            // or removing another one, leaves the preview as it is.
            if (canalPreview.value?.id == canalAlterado.id && !adicionando) {
                definirPreview(context, appEmSegundoPlano, tvDesbloqueada, canalPreview, geracaoReconexao, tarefaReconexao, reconexaoAgendada, reconectando, tentativaReconexao, inicioBuffering, null)
                // Focus moves to the first remaining favourite, which exists because the list is
                // non-empty in this branch.
                canalFocoAlvoId.value = canais.value.firstOrNull()?.id
            }
        }
    }
}
