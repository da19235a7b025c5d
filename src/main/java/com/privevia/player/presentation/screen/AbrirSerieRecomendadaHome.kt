/*
 * Opens a recommended series. The object captures the series with the context, lifecycle owner and
 * home-screen state holders, and each invoke passes them unchanged to abrirSerieHome.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.privevia.player.domain.Series

internal class AbrirSerieRecomendadaHome(
    private val serie: Series,
    private val context: Context,
    private val serieSelecionadaHome: MutableState<Series?>,
    private val lifecycleOwner: LifecycleOwner,
    private val acaoPinHome: MutableState<(() -> Unit)?>,
    private val chaveAutorizadaHome: MutableState<String?>,
    private val tokenPinHome: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // This body matches AbrirSerieFavoritaHome and AbrirSerieRecenteHome exactly, so a change
        // to abrirSerieHome's parameters must be made in all three.
        abrirSerieHome(
            context,
            serieSelecionadaHome,
            lifecycleOwner,
            acaoPinHome,
            chaveAutorizadaHome,
            tokenPinHome,
            serie
        )
    }
}
