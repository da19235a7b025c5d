/*
 * Renders a continue-watching card for the movie at a given index. A click calls abrirFilmeHome
 * and passes along the shared watching, selection, PIN and authorization state holders so that
 * function can update them.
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

class FilmesItem(
    private val items: List<Movie>,
    private val modoCompacto: Boolean,
    private val lifecycleOwner: LifecycleOwner,
    private val context: Context,
    private val filmeAssistindo: MutableState<Movie?>,
    private val filmeSelecionadoHome: MutableState<Movie?>,
    private val acaoPinHome: MutableState<(() -> Unit)?>,
    private val chaveAutorizadaHome: MutableState<String?>,
    private val tokenPinHome: MutableIntState
) {
    @Composable
    fun LazyItemScope.Conteudo(index: Int) {
        // Throws IndexOutOfBoundsException if index is outside items.
        val filme = items[index]

        val abrirFilmeHomeAgora =

            remember(lifecycleOwner, context, filme) {
                {
                    abrirFilmeHome(
                        filme = filme,
                        context = context,

                        filmeAssistindo =
                            filmeAssistindo,

                        filmeSelecionadoHome =
                            filmeSelecionadoHome,

                        lifecycleOwner =
                            lifecycleOwner,

                        acaoPinHome =
                            acaoPinHome,

                        chaveAutorizadaHome =
                            chaveAutorizadaHome,

                        tokenPinHome =
                            tokenPinHome
                    )
                }
            }

        CardContinuarAssistindo(

            titulo = filme.name,

            imageUrl = filme.posterUrl,

            tipo = "★ FILME",

            modoCompacto = modoCompacto,

            onClick = abrirFilmeHomeAgora
        )
    }
}
