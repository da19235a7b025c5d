/*
 * Renders the grid cell at one index as a CardFilmeTv and connects its focus and click callbacks
 * to shared MutableState holders. Focusing a card records that movie and its id as the last one.
 * Clicking a card also marks its id for focus restoration and sets it as the selected movie.
 */
package com.privevia.player.presentation.screen

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.privevia.player.domain.Movie

class MovieListItemsItem(
  private val items: List<Movie>,
  private val focoFilmeRestaurado: FocusRequester,
  private val filmeEmFocoState: MutableState<Movie?>,
  private val ultimoFilmeIdState: MutableState<String?>,
  private val filmeParaRestaurarFocoIdState: MutableState<String?>,
  private val filmeSelecionadoState: MutableState<Movie?>,
) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
    val movie = items[index]
    // Only a card whose id equals the restore id gets the shared requester; every other card
    // passes null.
    val requester = movie.id
      .takeIf { it == filmeParaRestaurarFocoIdState.value }
      ?.let { focoFilmeRestaurado }
    // Remembered so recomposition reuses the same lambda while the movie and holders stay equal.
    val onFocus: () -> Unit = remember(filmeEmFocoState, movie, ultimoFilmeIdState) {
      {
        filmeEmFocoState.value = movie
        ultimoFilmeIdState.value = movie.id
      }
    }
    val onClick: () -> Unit = remember(ultimoFilmeIdState, movie, filmeParaRestaurarFocoIdState) {
      {
        ultimoFilmeIdState.value = movie.id
        filmeParaRestaurarFocoIdState.value = movie.id
        filmeSelecionadoState.value = movie
      }
    }
    CardFilmeTv(
      movie = movie,
      focusRequester = requester,
      onFoco = onFocus,
      onClick = onClick,
    )
  }
}
