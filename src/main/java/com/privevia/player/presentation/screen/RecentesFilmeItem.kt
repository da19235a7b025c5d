package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.LifecycleOwner
import com.privevia.player.domain.Movie

/**
 * Recent movies reuse the continue-watching card, but they carry no progress entry.
 */
class RecentesFilmeItem(
    private val items: List<Movie>,
    private val modoCompacto: Boolean,
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val filmeAssistindoDelegate: MutableState<Movie?>,
    private val filmeFavoritoSelecionadoDelegate: MutableState<Movie?>,
    private val acaoPinHomeDelegate: MutableState<(() -> Unit)?>,
    private val chaveAutorizadaHomeDelegate: MutableState<String?>,
    private val tokenPinHomeDelegate: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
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
                    filmeAssistindo = filmeAssistindoDelegate,
                    filmeFavoritoSelecionado = filmeFavoritoSelecionadoDelegate,
                    lifecycleOwner = lifecycleOwner,
                    acaoPinHome = acaoPinHomeDelegate,
                    chaveAutorizadaHome = chaveAutorizadaHomeDelegate,
                    tokenPinHome = tokenPinHomeDelegate,
                )
            },
        )
    }
}
