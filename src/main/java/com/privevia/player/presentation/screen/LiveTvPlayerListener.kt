/*
 * Media3 listener that tracks buffering and recovers from playback errors for the live TV preview.
 * Buffering records a start time once per phase. Reaching READY cancels pending reconnection work
 * and resets the attempt counter and buffering start. An error stores a diagnostic and passes all
 * the shared state to tentarReconectar. The listener only holds references to state owned by its
 * creator, so every change it makes is seen there.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.privevia.player.domain.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class LiveTvPlayerListener(
    private val geracaoReconexao: MutableLongState,
    private val tarefaReconexao: MutableState<Job?>,
    private val reconexaoAgendada: MutableState<Boolean>,
    private val reconectando: MutableState<Boolean>,
    private val tentativaReconexao: MutableIntState,
    private val inicioBuffering: MutableLongState,
    private val diagnosticoCanal: MutableState<String>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val canalPreview: MutableState<Channel?>,
    private val appEmSegundoPlano: MutableState<Boolean>,
    private val tvDesbloqueada: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // IDLE and ENDED fall through with no effect.
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                // Remember when the current buffering phase started
                if (inicioBuffering.longValue == 0L) {
                    inicioBuffering.longValue = System.currentTimeMillis()
                }
            }

            Player.STATE_READY -> {
                // Playback resumed, so scheduled reconnection work is dropped and the counters
                // restart from zero for the next failure.
                cancelarReconexaoPendente(geracaoReconexao, tarefaReconexao, reconexaoAgendada, reconectando)
                reconectando.value = false
                tentativaReconexao.intValue = 0
                inicioBuffering.longValue = 0L
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // The readable failure description is stored before reconnection begins.
        diagnosticoCanal.value = descreverFalhaTv(error)
        tentarReconectar(
            context = context,
            scope = scope,
            canalPreview = canalPreview,
            appEmSegundoPlano = appEmSegundoPlano,
            tvDesbloqueada = tvDesbloqueada,
            reconexaoAgendada = reconexaoAgendada,
            reconectando = reconectando,
            tentativaReconexao = tentativaReconexao,
            geracaoReconexao = geracaoReconexao,
            exoPlayer = exoPlayer,
            inicioBuffering = inicioBuffering,
            tarefaReconexao = tarefaReconexao
        )
    }
}
