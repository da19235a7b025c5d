/*
 * Tears down the live-TV player when its Compose effect leaves composition. It detaches the
 * listener, cancels any pending reconnection through the shared states, and then releases the
 * player.
 */
package com.privevia.player.presentation.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job

internal class LiveTvPlayerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: Player.Listener,
    private val geracaoReconexao: MutableLongState,
    private val tarefaReconexao: MutableState<Job?>,
    private val reconexaoAgendada: MutableState<Boolean>,
    private val reconectando: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is removed first so it receives no callbacks from the cancellation or
        // release below.
        exoPlayer.removeListener(listener)
        cancelarReconexaoPendente(
            geracaoReconexao = geracaoReconexao,
            tarefaReconexao = tarefaReconexao,
            reconexaoAgendada = reconexaoAgendada,
            reconectando = reconectando
        )
        // Release runs last; the player must not be used after this call.
        exoPlayer.release()
    }
}
