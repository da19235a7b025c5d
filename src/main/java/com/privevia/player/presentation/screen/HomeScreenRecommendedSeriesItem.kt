/*
 * Renders one recommended series from a fixed list as a card labeled "SÉRIE RECOMENDADA" and is
 * called once per index with the list item scope. AbrirSerieRecomendadaHome builds the click
 * handler from the series, the context, the lifecycle owner, the selected-series state and the
 * three PIN states that this class holds as fields.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class HomeScreenRecommendedSeriesItem(
    private val items: List<com.privevia.player.domain.Series>,
    private val modoCompacto: Boolean,
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val context: Context,
    private val serieSelecionadaHome: MutableState<com.privevia.player.domain.Series?>,
    private val acaoPinHome: MutableState<(() -> Unit)?>,
    private val chaveAutorizadaHome: MutableState<String?>,
    private val tokenPinHome: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The handler is remembered on lifecycleOwner, context and item, so recomposition reuses
        // it until one of those keys changes.
        CardContinuarAssistindo(item.name, item.posterUrl, "SÉRIE RECOMENDADA", modoCompacto, onClick = remember(lifecycleOwner, context, item) { AbrirSerieRecomendadaHome(item, context, serieSelecionadaHome, lifecycleOwner, acaoPinHome, chaveAutorizadaHome, tokenPinHome) })
    }
}
