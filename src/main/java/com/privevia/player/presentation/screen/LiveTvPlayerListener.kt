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

/**
 * Resets reconnection state once playback is ready and starts a reconnection attempt on every
 * player error.
 */
class LiveTvPlayerListener(
    private val geracaoReconexaoDelegate: MutableLongState,
    private val tarefaReconexaoDelegate: MutableState<Job?>,
    private val reconexaoAgendadaDelegate: MutableState<Boolean>,
    private val reconectandoDelegate: MutableState<Boolean>,
    private val tentativaReconexaoDelegate: MutableIntState,
    private val inicioBufferingDelegate: MutableLongState,
    private val diagnosticoCanalDelegate: MutableState<String>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val canalPreviewDelegate: MutableState<Channel?>,
    private val appEmSegundoPlanoDelegate: MutableState<Boolean>,
    private val tvDesbloqueadaDelegate: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                // Remember when the current buffering phase started
                if (lerInicioBuffering(inicioBufferingDelegate) == 0L) {
                    gravarInicioBuffering(inicioBufferingDelegate, System.currentTimeMillis())
                }
            }

            Player.STATE_READY -> {
                // Pending reconnection is cancelled first so a retry scheduled during the outage
                // does not restart a stream that has already recovered.
                cancelarReconexaoPendente(geracaoReconexaoDelegate, tarefaReconexaoDelegate, reconexaoAgendadaDelegate, reconectandoDelegate)
                gravarReconectando(reconectandoDelegate, false)
                // A successful start resets the attempt counter, so the next failure is treated as
                // a first attempt.
                gravarTentativaReconexao(tentativaReconexaoDelegate, 0)
                gravarInicioBuffering(inicioBufferingDelegate, 0L)
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // The diagnostic is written before reconnecting, so it describes this error even if the
        // retry changes state.
        gravarDiagnosticoCanal(diagnosticoCanalDelegate, descreverFalhaTv(error))
        tentarReconectar(
            context = context,
            scope = scope,
            canalPreviewDelegate = canalPreviewDelegate,
            appEmSegundoPlanoDelegate = appEmSegundoPlanoDelegate,
            tvDesbloqueadaDelegate = tvDesbloqueadaDelegate,
            reconexaoAgendadaDelegate = reconexaoAgendadaDelegate,
            reconectandoDelegate = reconectandoDelegate,
            tentativaReconexaoDelegate = tentativaReconexaoDelegate,
            geracaoReconexaoDelegate = geracaoReconexaoDelegate,
            exoPlayer = exoPlayer,
            inicioBufferingDelegate = inicioBufferingDelegate,
            tarefaReconexaoDelegate = tarefaReconexaoDelegate
        )
    }
}
