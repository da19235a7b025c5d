/*
 * Renders one recently seen movie with the same CardContinuarAssistindo used by the in-progress
 * rows, but always with zero progress, since no playback position is looked up here. The click
 * handler from RegistrarAbrirFilmeRecenteHome is remembered, so it is recreated only when the
 * context, movie or lifecycle owner changes. The shared state holders are passed to it unchanged.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.LifecycleOwner
import com.privevia.player.domain.Movie

class RecentesFilmeItem(
    private val items: List<Movie>,
    private val modoCompacto: Boolean,
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val filmeAssistindo: MutableState<Movie?>,
    private val filmeSelecionadoHome: MutableState<Movie?>,
    private val acaoPinHome: MutableState<(() -> Unit)?>,
    private val chaveAutorizadaHome: MutableState<String?>,
    private val tokenPinHome: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the list, or List.get throws.
        val movie = items[index]
        CardContinuarAssistindo(
            titulo = movie.name,
            imageUrl = movie.posterUrl,
            tipo = "FILME",
            modoCompacto = modoCompacto,
            progresso = 0f,
            onClick = remember(context, movie, lifecycleOwner) {
                RegistrarAbrirFilmeRecenteHome(
                    context = context,
                    filme = movie,
                    filmeAssistindo = filmeAssistindo,
                    filmeSelecionadoHome = filmeSelecionadoHome,
                    lifecycleOwner = lifecycleOwner,
                    acaoPinHome = acaoPinHome,
                    chaveAutorizadaHome = chaveAutorizadaHome,
                    tokenPinHome = tokenPinHome,
                )
            },
        )
    }
}
