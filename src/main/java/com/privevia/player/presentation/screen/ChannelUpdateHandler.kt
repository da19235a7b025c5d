package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.privevia.player.domain.Channel
import kotlinx.coroutines.Job

/**
 * Callback taking the changed channel and whether it is being added; it updates the all-channels
 * cache and, only while favourites is shown, the visible list.
 */
internal class ChannelUpdateHandler(
    private val cacheTodosCanaisDelegate: MutableState<List<Channel>?>,
    private val categoriaSelecionadaDelegate: MutableState<String>,
    private val canaisDelegate: MutableState<List<Channel>>,
    private val context: Context,
    private val appEmSegundoPlanoDelegate: MutableState<Boolean>,
    private val tvDesbloqueadaDelegate: MutableState<Boolean>,
    private val canalPreviewDelegate: MutableState<Channel?>,
    private val geracaoReconexaoDelegate: MutableLongState,
    private val tarefaReconexaoDelegate: MutableState<Job?>,
    private val reconexaoAgendadaDelegate: MutableState<Boolean>,
    private val reconectandoDelegate: MutableState<Boolean>,
    private val tentativaReconexaoDelegate: MutableIntState,
    private val inicioBufferingDelegate: MutableLongState,
    private val canalFocoAlvoIdDelegate: MutableState<String?>,
    private val erroDelegate: MutableState<String>
) : (Channel, Boolean) -> Unit {
    override fun invoke(canalAlterado: Channel, adicionando: Boolean) {
        // distinctBy keeps the first entry per id, so a channel already cached keeps its old entry
        // and the changed one is appended only when its id is new.
        val cacheAtualizado = (lerCacheTodosCanais(cacheTodosCanaisDelegate) + canalAlterado)
            .distinctBy { it.id }
        gravarCacheTodosCanais(cacheTodosCanaisDelegate, cacheAtualizado)
        // Only the virtual favourites category reflects the change in the visible list
        if (lerCategoriaSelecionada(categoriaSelecionadaDelegate) != "__favoritos__") return
        val favoritosAtualizados = if (adicionando) {
            (lerCanais(canaisDelegate) + canalAlterado).distinctBy { it.id }
        } else {
            // Removal matches by id only, so any entry with that id is dropped.
            lerCanais(canaisDelegate).filterNot { it.id == canalAlterado.id }
        }
        gravarCanais(canaisDelegate, favoritosAtualizados)
        // An emptied favourites list clears the preview and focus target and shows the
        // empty-favourites message.
        if (favoritosAtualizados.isEmpty()) {
            definirPreview(context, appEmSegundoPlanoDelegate, tvDesbloqueadaDelegate, canalPreviewDelegate, geracaoReconexaoDelegate, tarefaReconexaoDelegate, reconexaoAgendadaDelegate, reconectandoDelegate, tentativaReconexaoDelegate, inicioBufferingDelegate, null)
            gravarCanalFocoAlvoId(canalFocoAlvoIdDelegate, null)
            gravarErro(erroDelegate, "Nenhum canal favorito.")
        } else {
            gravarErro(erroDelegate, "")
            // Only removing the channel being previewed stops the preview; adding, or removing
            // another channel, leaves playback alone.
            if (lerCanalPreview(canalPreviewDelegate)?.id == canalAlterado.id && !adicionando) {
                definirPreview(context, appEmSegundoPlanoDelegate, tvDesbloqueadaDelegate, canalPreviewDelegate, geracaoReconexaoDelegate, tarefaReconexaoDelegate, reconexaoAgendadaDelegate, reconectandoDelegate, tentativaReconexaoDelegate, inicioBufferingDelegate, null)
                // Reads the list written above, so focus moves to the first remaining favourite.
                gravarCanalFocoAlvoId(canalFocoAlvoIdDelegate, lerCanais(canaisDelegate).firstOrNull()?.id)
            }
        }
    }
}
