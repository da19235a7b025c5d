/*
 * Renders one in-progress episode as a continue-watching card inside a lazy list. The item at the
 * given index is matched to its series, turned into an Episode, and passed with a display title
 * and poster to CardContinuarAssistindo. The click handler comes from AbrirEpisodioEmAndamentoHome
 * and is remembered, so it is rebuilt only when the lifecycle owner, context, progress entry or
 * built episode changes. The shared state holders are passed to it unchanged.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.LifecycleOwner
import com.privevia.player.data.ProgressoManager
import com.privevia.player.domain.Episode
import com.privevia.player.domain.Series

class ContinuarEpisodioItem(
    private val items: List<ProgressoManager.EpisodioEmAndamento>,
    private val seriesRecentes: List<Series>,
    private val modoCompacto: Boolean,
    private val lifecycleOwner: LifecycleOwner,
    private val context: Context,
    private val episodioContinuar: MutableState<Pair<String, Episode>?>,
    private val acaoPinHome: MutableState<(() -> Unit)?>,
    private val chaveAutorizadaHome: MutableState<String?>,
    private val tokenPinHome: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Matches on series id. When no recent series matches, the title falls back to the
        // episode's own title and the poster to an empty URL.
        val series = seriesRecentes.firstOrNull { it.id == item.seriesId }
        val episode = Episode(
            item.episodeId,
            item.title,
            item.season,
            item.episodeNumber,
            item.streamUrl,
            item.extension,
            "",
        )
        // For a series named "Series A", season 2, episode 5, the title reads "Series A • S2E5".
        CardContinuarAssistindo(
            titulo = "${series?.name ?: item.title} • S${item.season}E${item.episodeNumber}",
            imageUrl = series?.posterUrl ?: "",
            tipo = "EPISÓDIO",
            modoCompacto = modoCompacto,
            progresso = item.percentual,
            onClick = remember(lifecycleOwner, context, item, episode) {
                AbrirEpisodioEmAndamentoHome(
                    progresso = item,
                    episodio = episode,
                    context = context,
                    episodioContinuar = episodioContinuar,
                    lifecycleOwner = lifecycleOwner,
                    acaoPinHome = acaoPinHome,
                    chaveAutorizadaHome = chaveAutorizadaHome,
                    tokenPinHome = tokenPinHome,
                )
            },
        )
    }
}
