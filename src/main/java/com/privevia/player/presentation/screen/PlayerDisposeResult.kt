/*
 * Cleans up when the player leaves composition: it saves progress, detaches the listener, releases
 * the player, then restores the activity's screen and interface settings.
 */
package com.privevia.player.presentation.screen

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import com.privevia.player.domain.Episode

// Encapsula a liberação de todos os recursos quando o player sai da tela
class PlayerDisposeResult(
    private val exoPlayer: ExoPlayer,
    private val listener: EpisodeListener,
    private val context: Context,
    private val seriesId: String,
    private val episode: Episode,
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        // Runs before release, while the player still reports its current position.
        salvarProgresso(exoPlayer, context, seriesId, episode)
        exoPlayer.removeListener(listener)
        exoPlayer.release()
        liberarTela(activity)
        restaurarInterface(activity)
    }
}
