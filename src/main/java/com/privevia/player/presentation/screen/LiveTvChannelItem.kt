/*
 * Renders one row of the live TV channel list from an index into items. It reads canalPreview and
 * canalFocoAlvoId during composition to decide highlight and focus, so a change to either
 * recomposes the rows. It hands CanalTvItem the channel plus three remembered actions: focus,
 * click and long press. The remaining state holders are only forwarded into CanalSelecionadoAcao
 * and ChannelUpdateHandler.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.privevia.player.domain.Channel

/**
 * One instance serves every row of the channel list as its index-based item content.
 */
internal class LiveTvChannelItem(
    private val items: List<Channel>,
    private val focoCanalAlvo: FocusRequester?,
    private val context: Context,
    private val canaisFiltrados: List<Channel>,
    private val canalPreview: androidx.compose.runtime.MutableState<Channel?>,
    private val canalFocoAlvoId: androidx.compose.runtime.MutableState<String?>,
    private val tvDesbloqueada: androidx.compose.runtime.MutableState<Boolean>,
    private val indicePlayer: androidx.compose.runtime.MutableState<Int>,
    private val appEmSegundoPlano: androidx.compose.runtime.MutableState<Boolean>,
    private val geracaoReconexao: androidx.compose.runtime.MutableLongState,
    private val tarefaReconexao: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
    private val reconexaoAgendada: androidx.compose.runtime.MutableState<Boolean>,
    private val reconectando: androidx.compose.runtime.MutableState<Boolean>,
    private val tentativaReconexao: androidx.compose.runtime.MutableIntState,
    private val inicioBuffering: androidx.compose.runtime.MutableLongState,
    private val acaoPendentePin: androidx.compose.runtime.MutableState<(() -> Unit)?>,
    private val tokenPin: androidx.compose.runtime.MutableIntState,
    private val cacheTodosCanais: androidx.compose.runtime.MutableState<List<Channel>?>,
    private val categoriaSelecionada: androidx.compose.runtime.MutableState<String>,
    private val canais: androidx.compose.runtime.MutableState<List<Channel>>,
    private val erro: androidx.compose.runtime.MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside items throws, so the lazy list's count must equal items.size.
        val channel = items[index]
        // The row shown as selected is the one matching the preview channel's id; with no preview
        // channel, the left side of the comparison is null.
        val selecionado = canalPreview.value?.id == channel.id
        // Only the target channel's row gets focoCanalAlvo; every other row passes null.
        val focusRequester = if (channel.id == canalFocoAlvoId.value) focoCanalAlvo else null
        // Callbacks are cached across recompositions until their keys change
        val focarCanal = remember(channel) { FocarCanalAcao(channel, canalFocoAlvoId) }
        // Rebuilt when context, this row's channel or canaisFiltrados changes.
        val aoClicar = remember(context, channel, canaisFiltrados) { CanalSelecionadoAcao(context, channel, tvDesbloqueada, canaisFiltrados, canalPreview, canalFocoAlvoId, indicePlayer, appEmSegundoPlano, geracaoReconexao, tarefaReconexao, reconexaoAgendada, reconectando, tentativaReconexao, inicioBuffering, acaoPendentePin, tokenPin) }
        // Keyed only on context and given no channel, so this handler is not tied to the row it is
        // created in.
        val onLongPress = remember(context) { ChannelUpdateHandler(cacheTodosCanais, categoriaSelecionada, canais, context, appEmSegundoPlano, tvDesbloqueada, canalPreview, geracaoReconexao, tarefaReconexao, reconexaoAgendada, reconectando, tentativaReconexao, inicioBuffering, canalFocoAlvoId, erro) }
        CanalTvItem(channel, selecionado, focusRequester, focarCanal, aoClicar, onLongPress)
    }

}
