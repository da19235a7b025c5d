/*
 * Packages one "open episode in progress" action as a no-argument function object, so it fits
 * wherever a () -> Unit click handler is expected. Invoking it passes every captured state holder,
 * plus the series id read from the progress record, to abrirEpisodioHome.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.privevia.player.data.ProgressoManager
import com.privevia.player.domain.Episode

internal class AbrirEpisodioEmAndamentoHome(
    private val progresso: ProgressoManager.EpisodioEmAndamento,
    private val episodio: Episode,
    private val context: Context,
    private val episodioContinuar: MutableState<Pair<String, Episode>?>,
    private val lifecycleOwner: LifecycleOwner,
    private val acaoPinHome: MutableState<(() -> Unit)?>,
    private val chaveAutorizadaHome: MutableState<String?>,
    private val tokenPinHome: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // The series id comes from progresso, not from episodio, so both must describe the same
        // series. The states are shared holders, so any writes that abrirEpisodioHome makes reach
        // the caller's Compose state.
        abrirEpisodioHome(
            context,
            episodioContinuar,
            lifecycleOwner,
            acaoPinHome,
            chaveAutorizadaHome,
            tokenPinHome,
            progresso.seriesId,
            episodio
        )
    }
}
