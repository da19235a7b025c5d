/*
 * Cleans up the player effect: on dispose it calls salvarProgresso, detaches the listener,
 * releases the player and then calls restaurarInterface.
 */
package com.privevia.player.presentation.screen

import android.app.Activity
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

import com.privevia.player.domain.Movie

class MoviePlayerDisposable(
  private val exoPlayer: ExoPlayer,
  private val listener: MoviePlayerListener,
  private val context: Context,
  private val movie: Movie,
  private val activity: Activity?,
) : DisposableEffectResult {
  override fun dispose() {
    // Progress is saved before release, while the player still holds its position.
    salvarProgresso(exoPlayer, context, movie)
    exoPlayer.removeListener(listener)
    exoPlayer.release()
    restaurarInterface(activity)
  }
}
