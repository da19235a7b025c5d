/*
 * Mirrors ExoPlayer events into Compose state for the player screen. Playback-state changes drive
 * the loading flag, a buffering start time, the reconnection counters and a one-time initial seek.
 * Reaching the end calls ProgressoManager.removerFilme and then the optional next-movie callback.
 * Play and pause changes set reproduzindoState, and every playback error is handed to
 * tentarReconectar with the shared state.
 */
package com.privevia.player.presentation.screen

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import com.privevia.player.data.ProgressoManager
import com.privevia.player.domain.Movie

import kotlinx.coroutines.CoroutineScope

class MoviePlayerListener(
  private val posicaoInicial: Long,
  private val exoPlayer: ExoPlayer,
  private val context: Context,
  private val movie: Movie,
  private val onProximoFilme: (() -> Unit)?,
  private val carregandoState: MutableState<Boolean>,
  private val inicioBufferingState: MutableLongState,
  private val reconectandoState: MutableState<Boolean>,
  private val tentativaReconexaoState: MutableIntState,
  private val seekAplicadoState: MutableState<Boolean>,
  private val reproduzindoState: MutableState<Boolean>,
  private val scope: CoroutineScope,
  private val reconexaoAgendadaState: MutableState<Boolean>,
) : Player.Listener {
  override fun onPlaybackStateChanged(playbackState: Int) {
    // Idle counts as loading too, not only buffering.
    carregandoState.value = playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_IDLE
    // Records only the first buffering moment. The zero check stops later buffering events from
    // moving it until READY resets it to 0.
    if (playbackState == Player.STATE_BUFFERING && inicioBufferingState.longValue == 0L) {
      inicioBufferingState.longValue = System.currentTimeMillis()
    }
    if (playbackState == Player.STATE_READY) {
      reconectandoState.value = false
      tentativaReconexaoState.intValue = 0
      inicioBufferingState.longValue = 0L
    }
    // Runs once per listener, because seekAplicadoState blocks later READY events. With
    // posicaoInicial 0, no seek is made and playback just starts.
    if (playbackState == Player.STATE_READY && !seekAplicadoState.value) {
      seekAplicadoState.value = true
      if (posicaoInicial > 0L) {
        exoPlayer.seekTo(posicaoInicial)
      }
      exoPlayer.playWhenReady = true
    }
    if (playbackState == Player.STATE_ENDED) {
      ProgressoManager.removerFilme(context, movie.id)
      onProximoFilme?.invoke()
    }
  }

  override fun onIsPlayingChanged(isPlaying: Boolean) {
    reproduzindoState.value = isPlaying
  }

  override fun onPlayerError(error: PlaybackException) {
    tentarReconectar(
      movie = movie,
      exoPlayer = exoPlayer,
      scope = scope,
      reconexaoAgendadaState = reconexaoAgendadaState,
      reconectandoState = reconectandoState,
      tentativaReconexaoState = tentativaReconexaoState,
      inicioBufferingState = inicioBufferingState,
    )
  }
}
