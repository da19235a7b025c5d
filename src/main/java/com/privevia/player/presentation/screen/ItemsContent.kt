/*
 * Renders the global search result at one index as a clickable card whose image field and badge
 * depend on its kind: channel, movie or series. Each branch remembers a click action that passes
 * the lifecycle owner, the context, the two shared pending states, all three open callbacks, the
 * result and this item's focus requester to solicitarAbertura. The pending states come from the
 * caller, so every item writes to the same two MutableState holders.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.LifecycleOwner
import com.privevia.player.domain.Channel
import com.privevia.player.domain.Movie
import com.privevia.player.domain.Series

/**
 * Conteúdo de cada item da lista de resultados da busca global:
 * um card por canal, filme ou série, que solicita a abertura ao ser clicado.
 */
@Composable
fun LazyItemScope.ItemsContent(
    index: Int,
    items: List<ResultadoBuscaGlobal>,
    lifecycleOwner: LifecycleOwner,
    context: Context,
    onAbrirCanal: (Channel) -> Unit,
    onAbrirFilme: (Movie) -> Unit,
    onAbrirSerie: (Series) -> Unit,
    resultadoPendente: MutableState<ResultadoBuscaGlobal?>,
    focoPendente: MutableState<FocusRequester?>,
) {
    // The index must be inside items, or the lookup throws; the lazy list supplies it.
    val resultado = items[index]
    // The requester survives recompositions of this item, so the same object goes to the card and
    // to the opening request.
    val focusRequester = remember { FocusRequester() }
    when (resultado) {
        is ResultadoBuscaGlobal.Canal -> {
            // Ação de abertura lembrada por item; recriada só quando as dependências mudam.
            val onAbertura = remember(
                lifecycleOwner, context, onAbrirCanal, onAbrirFilme, onAbrirSerie, resultado
            ) {
                {
                    // Because resultado is a remember key, a new result at this index rebuilds the
                    // action. If index 3 changes from one channel to another, the next click uses
                    // the new channel, not the one first remembered.
                    solicitarAbertura(
                        lifecycleOwner, context,
                        resultadoPendente, focoPendente,
                        onAbrirCanal, onAbrirFilme, onAbrirSerie,
                        resultado, focusRequester
                    )
                }
            }

            // Channels show logoUrl; movies and series show posterUrl.
            CardResultadoBusca(
                titulo = resultado.item.name,
                imageUrl = resultado.item.logoUrl,
                badge = "TV AO VIVO",
                focusRequester = focusRequester,
                onClick = onAbertura
            )
        }
        is ResultadoBuscaGlobal.Filme -> {
            val onAbertura = remember(
                lifecycleOwner, context, onAbrirCanal, onAbrirFilme, onAbrirSerie, resultado
            ) {
                {
                    // This is the same call as for channels; only the smart-cast type of resultado
                    // differs.
                    solicitarAbertura(
                        lifecycleOwner, context,
                        resultadoPendente, focoPendente,
                        onAbrirCanal, onAbrirFilme, onAbrirSerie,
                        resultado, focusRequester
                    )
                }
            }

            CardResultadoBusca(
                titulo = resultado.item.name,
                imageUrl = resultado.item.posterUrl,
                badge = "FILME",
                focusRequester = focusRequester,
                onClick = onAbertura
            )
        }
        is ResultadoBuscaGlobal.Serie -> {
            val onAbertura = remember(
                lifecycleOwner, context, onAbrirCanal, onAbrirFilme, onAbrirSerie, resultado
            ) {
                {
                    solicitarAbertura(
                        lifecycleOwner, context,
                        resultadoPendente, focoPendente,
                        onAbrirCanal, onAbrirFilme, onAbrirSerie,
                        resultado, focusRequester
                    )
                }
            }

            // The badge is a fixed literal, just as in the other two branches.
            CardResultadoBusca(
                titulo = resultado.item.name,
                imageUrl = resultado.item.posterUrl,
                badge = "SÉRIE",
                focusRequester = focusRequester,
                onClick = onAbertura
            )
        }
    }
}
