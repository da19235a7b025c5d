/*
 * Turns ExoPlayer callbacks into Compose state that the player screen reads: the loading, playing
 * and reconnecting flags and the buffering start time. On the first READY it seeks once to the
 * saved start position, guarded by retomadaAplicada, and starts playback. On END it records
 * completion and hands the next episode to the callback. When playback stops at a non-zero
 * position it saves progress, and errors go to tentarReconectar with the shared reconnection
 * state.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.privevia.player.data.ProgressoManager
import com.privevia.player.domain.Episode
import kotlinx.coroutines.CoroutineScope

// Listener do ExoPlayer que acompanha o estado da reprodução do episódio
class EpisodeListener(
    private val posicaoInicial: Long,
    private val exoPlayer: ExoPlayer,
    private val context: Context,
    private val seriesId: String,
    private val episode: Episode,
    private val proximoEpisodio: Episode?,
    private val onProximoEpisodio: ((Episode) -> Unit)?,
    private val carregando: MutableState<Boolean>,
    private val inicioBuffering: MutableLongState,
    private val reconectando: MutableState<Boolean>,
    private val tentativaReconexao: MutableIntState,
    private val retomadaAplicada: MutableState<Boolean>,
    private val reproduzindo: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val reconexaoAgendada: MutableState<Boolean>
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Controle de carregando
        carregando.value = playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_IDLE

        // Registra quando o buffering começou
        if (playbackState == Player.STATE_BUFFERING && inicioBuffering.longValue == 0L) {
            // Set only while zero, so repeated BUFFERING callbacks keep the earliest timestamp;
            // READY puts it back to 0.
            inicioBuffering.longValue = System.currentTimeMillis()
        }

        // Quando o player está pronto para reproduzir, resetar o contador de reconexão
        if (playbackState == Player.STATE_READY) {
            // Any READY counts as a successful recovery, so the reconnect attempt count restarts
            // from 0.
            reconectando.value = false
            tentativaReconexao.intValue = 0
            inicioBuffering.longValue = 0L
        }

        // Restaura a posição salva quando o player está pronto pela primeira vez
        if (playbackState == Player.STATE_READY && !retomadaAplicada.value) {
            // Set before seeking, so the BUFFERING and READY cycle caused by the seek does not
            // apply the resume again.
            retomadaAplicada.value = true
            if (posicaoInicial > 0L) {
                exoPlayer.seekTo(posicaoInicial)
                // For example, 125000 ms gives 125 s, which is 2 min 5 s and shows as "02:05";
                // minutes are not capped at 59, so 75 minutes shows as "75:00".
                val segundos = posicaoInicial / 1000L
                val minutos = segundos / 60L
                val segundosRestantes = segundos % 60L
                Toast.makeText(
                    context,
                    "Retomando em ${String.format("%02d:%02d", minutos, segundosRestantes)}",
                    Toast.LENGTH_SHORT
                ).show()
            }
            // Inicia a reprodução na primeira vez que o player fica pronto
            exoPlayer.playWhenReady = true
        }

        // Quando o episódio termina
        if (playbackState == Player.STATE_ENDED) {
            // Marks the episode done, then drops its saved position; the next episode is passed on
            // only when both it and the callback are non-null.
            ProgressoManager.marcarEpisodioConcluido(context, seriesId, episode.season, episode.episodeNumber)
            ProgressoManager.removerEpisodio(context, seriesId, episode.season, episode.episodeNumber)
            if (proximoEpisodio != null) {
                onProximoEpisodio?.invoke(proximoEpisodio)
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        reproduzindo.value = isPlaying

        // A position of 0 skips saving, for example when playback stops before anything has
        // played.
        if (!isPlaying && exoPlayer.currentPosition > 0) {
            salvarProgresso(exoPlayer, context, seriesId, episode)
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Tenta reconectar em caso de erro
        tentarReconectar(
            episode = episode,
            exoPlayer = exoPlayer,
            scope = scope,
            reconexaoAgendada = reconexaoAgendada,
            reconectando = reconectando,
            tentativaReconexao = tentativaReconexao,
            inicioBuffering = inicioBuffering
        )
    }
}
