/*
 * Renders the episode card at a list index, first asking ProgressoManager whether that episode of
 * seriesId was completed, and handing the card the restored focus requester only when the episode
 * id equals episodioFocoId.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import com.privevia.player.data.ProgressoManager
import com.privevia.player.domain.Episode

class EpisodiosItem(
    private val items: List<Episode>,
    private val context: Context,
    private val seriesId: String,
    private val episodioFocoId: String?,
    private val focoEpisodioRestaurado: FocusRequester?,
    private val onAbrirEpisodio: (Episode) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val episode = items[index]
        // Looked up by series, season and episode number rather than episode id, each time this
        // item composes.
        val isConcluido = ProgressoManager.episodioFoiConcluido(
            context,
            seriesId,
            episode.season,
            episode.episodeNumber
        )
        EpisodioCardTv(
            episode,
            isConcluido,
            if (episodioFocoId == episode.id) focoEpisodioRestaurado else null,
            { onAbrirEpisodio(episode) }
        )
    }
}
