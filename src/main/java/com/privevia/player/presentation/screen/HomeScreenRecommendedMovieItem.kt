/*
 * Renders one recommended movie from a fixed list as a card labeled "FILME RECOMENDADO" and is
 * called once per index with the list item scope. AbrirFilmeRecomendadoHome builds the click
 * handler from the movie, the context, the lifecycle owner, the playing-movie and selected-movie
 * states and the three PIN states that this class holds as fields.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class HomeScreenRecommendedMovieItem(
    private val items: List<com.privevia.player.domain.Movie>,
    private val modoCompacto: Boolean,
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val context: Context,
    private val filmeAssistindo: MutableState<com.privevia.player.domain.Movie?>,
    private val filmeSelecionadoHome: MutableState<com.privevia.player.domain.Movie?>,
    private val acaoPinHome: MutableState<(() -> Unit)?>,
    private val chaveAutorizadaHome: MutableState<String?>,
    private val tokenPinHome: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items is fixed when the object is built, so an index at or past its size throws
        // IndexOutOfBoundsException.
        val item = items[index]
        // Remembered on lifecycleOwner, context and item only. A new filmeAssistindo,
        // filmeSelecionadoHome or PIN state passed later is not seen until one of those keys
        // changes.
        CardContinuarAssistindo(item.name, item.posterUrl, "FILME RECOMENDADO", modoCompacto, onClick = remember(lifecycleOwner, context, item) { AbrirFilmeRecomendadoHome(item, context, filmeAssistindo, filmeSelecionadoHome, lifecycleOwner, acaoPinHome, chaveAutorizadaHome, tokenPinHome) })
    }
}
