/*
 * Wraps opening a movie from the home screen as a () -> Unit object. Each invoke passes the
 * captured movie, Compose states and lifecycle owner to abrirFilmeHome, and the class is private
 * to this file.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.privevia.player.domain.Movie

private class AbrirFilmeHome(
    private val filme: Movie,
    private val context: Context,
    private val filmeAssistindo: MutableState<Movie?>,
    private val filmeSelecionadoHome: MutableState<Movie?>,
    private val lifecycleOwner: LifecycleOwner,
    private val acaoPinHome: MutableState<(() -> Unit)?>,
    private val chaveAutorizadaHome: MutableState<String?>,
    private val tokenPinHome: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // The last argument is false here. RegistrarAbrirFilmeRecenteHome makes the same call with
        // true, after recording the movie in RecentesManager, and its argument list differs only
        // in that flag.
        abrirFilmeHome(
            context,
            filmeAssistindo,
            filmeSelecionadoHome,
            lifecycleOwner,
            acaoPinHome,
            chaveAutorizadaHome,
            tokenPinHome,
            filme,
            false
        )
    }
}
