/*
 * Handles a channel being chosen. The selection runs through solicitarAutorizacao, which receives
 * the pin holders acaoPendentePin and tokenPin and a flag from canalTvBloqueado saying whether
 * this channel is blocked. Once the selection is allowed, the channel becomes the focus target.
 * Then either the player index moves to a preview that is already showing, or a new preview starts
 * through definirPreview and the channel is recorded in the recents list.
 */
package com.privevia.player.presentation.screen

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.privevia.player.data.RecentesManager
import com.privevia.player.domain.Channel

import kotlinx.coroutines.Job

internal class CanalSelecionadoAcao(
    private val context: Context,
    private val canal: Channel,
    private val tvDesbloqueada: MutableState<Boolean>,
    private val canaisFiltrados: List<Channel>,
    private val canalPreview: MutableState<Channel?>,
    private val canalFocoAlvoId: MutableState<String?>,
    private val indicePlayer: MutableState<Int>,
    private val appEmSegundoPlano: MutableState<Boolean>,
    private val geracaoReconexao: MutableLongState,
    private val tarefaReconexao: MutableState<Job?>,
    private val reconexaoAgendada: MutableState<Boolean>,
    private val reconectando: MutableState<Boolean>,
    private val tentativaReconexao: MutableIntState,
    private val inicioBuffering: MutableLongState,
    private val acaoPendentePin: MutableState<(() -> Unit)?>,
    private val tokenPin: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // The blocked flag is computed from tvDesbloqueada at the moment invoke runs, not later
        // when onAllowed executes.
        solicitarAutorizacao(
            appEmSegundoPlano,
            acaoPendentePin,
            tokenPin,
            canalTvBloqueado(context, canal, tvDesbloqueada.value),
            onAllowed = {
                val mesmoCanal = canalPreview.value?.id == canal.id &&
                    canalPreview.value?.streamUrl == canal.streamUrl
                canalFocoAlvoId.value = canal.id

                // Channel already in preview: only move the player to its position
                if (mesmoCanal) {
                    // indexOfFirst returns -1 when the channel is not in the filtered list, for
                    // example when a search has hidden it, and coerceAtLeast turns that into 0. A
                    // channel at index 3 stays 3, and a missing one goes to 0.
                    indicePlayer.value = canaisFiltrados.indexOfFirst { it.id == canal.id }
                        .coerceAtLeast(0)
                } else {
                    // Reached when there is no preview, when the ids differ, or when the id
                    // matches but streamUrl has changed. In that last case the preview is
                    // restarted rather than only repositioned.
                    definirPreview(
                        context = context,
                        appEmSegundoPlano = appEmSegundoPlano,
                        tvDesbloqueada = tvDesbloqueada,
                        canalPreview = canalPreview,
                        geracaoReconexao = geracaoReconexao,
                        tarefaReconexao = tarefaReconexao,
                        reconexaoAgendada = reconexaoAgendada,
                        reconectando = reconectando,
                        tentativaReconexao = tentativaReconexao,
                        inicioBuffering = inicioBuffering,
                        canal = canal
                    )
                    // Recents are updated only when a new preview starts, so choosing the channel
                    // that is already previewing does not add it again.
                    RecentesManager.adicionarCanal(context, canal)
                }
            }
        )
    }
}
