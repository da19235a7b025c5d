/*
 * Records a movie as recently opened and then opens it. Invoke first adds the movie through
 * RecentesManager.adicionarFilme, then passes the same movie and the home-screen state holders to
 * abrirFilmeHome with the flag set to true.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.privevia.player.data.RecentesManager
import com.privevia.player.domain.Movie

internal class RegistrarAbrirFilmeRecenteHome(
    private val context: Context,
    private val filme: Movie,
    private val filmeAssistindo: MutableState<Movie?>,
    private val filmeSelecionadoHome: MutableState<Movie?>,
    private val lifecycleOwner: LifecycleOwner,
    private val acaoPinHome: MutableState<(() -> Unit)?>,
    private val chaveAutorizadaHome: MutableState<String?>,
    private val tokenPinHome: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // The recent entry is written before abrirFilmeHome runs, so it is already stored even if
        // opening the movie throws.
        RecentesManager.adicionarFilme(context, filme)
        abrirFilmeHome(
            context,
            filmeAssistindo,
            filmeSelecionadoHome,
            lifecycleOwner,
            acaoPinHome,
            chaveAutorizadaHome,
            tokenPinHome,
            filme,
            true
        )
    }
}
