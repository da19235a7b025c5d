/*
 * Renders one movie from the given list as a continue-watching card. Its progress bar comes from
 * the saved playback entry with the same movie id. The position is divided by the best known
 * duration and clamped. The click handler from RegistrarAbrirFilmeEmAndamentoHome is remembered
 * per context, movie and lifecycle owner, and it receives the shared movie and PIN state holders.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.LifecycleOwner
import com.privevia.player.data.ProgressoManager
import com.privevia.player.domain.Movie

class ContinuarFilmeItem(
    private val items: List<Movie>,
    private val filmesEmAndamento: List<ProgressoManager.FilmeEmAndamento>,
    private val duracoesFilmes: SnapshotStateMap<String, Long>,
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
        val movie = items[index]
        // A movie with no matching entry gets zero progress.
        val andamento = filmesEmAndamento.firstOrNull { it.movieId == movie.id }
        val progresso = if (andamento != null) {
            // Saved duration first, then the cached one, then the one parsed from the movie metadata
            val duracaoMsCorrigida = if (andamento.duracaoMs > 0L) {
                andamento.duracaoMs
            } else {
                val cached = duracoesFilmes[movie.id] ?: 0L
                // A cached value of zero or below counts as missing, the same as a missing map
                // entry.
                if (cached > 0L) cached else duracaoFilmeParaMs(movie.duration)
            }
            if (duracaoMsCorrigida > 0L) {
                (andamento.posicaoMs.toFloat() / duracaoMsCorrigida.toFloat()).coerceIn(0.02f, 0.95f)
            } else {
                // Unknown duration: show a small fixed progress
                0.08f
            }
        } else {
            0f
        }
        CardContinuarAssistindo(
            titulo = movie.name,
            imageUrl = movie.posterUrl,
            tipo = "FILME",
            modoCompacto = modoCompacto,
            progresso = progresso,
            onClick = remember(context, movie, lifecycleOwner) {
                RegistrarAbrirFilmeEmAndamentoHome(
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
