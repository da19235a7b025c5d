/*
 * Shows one movie's details on a remote-driven screen: it first draws the passed summary, then
 * replaces it with a detailed version fetched from IptvApiService. The spinner shows until that
 * fetch ends, and the play button gets focus right after. All per-movie state is keyed on
 * movie.id, so moving to another movie resets the details, the loading flag and the favorite flag
 * together. The favorite flag is read from ContentFavoritesManager when the screen opens and
 * written back on each toggle. Play and back are passed to the caller through onAssistir and
 * onVoltar.
 */
package com.privevia.player.presentation.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.privevia.player.data.ContentFavoritesManager
import com.privevia.player.data.IptvApiService
import com.privevia.player.domain.Movie

@Composable
fun MovieDetailsScreen(movie: Movie, onAssistir: () -> Unit, onVoltar: () -> Unit) {
    // Starts as the summary passed in, so poster, title and chips can render before the detail
    // fetch finishes; keying on movie.id drops stale details when a different movie is shown.
    var movieDetalhado by remember(movie.id) { mutableStateOf(movie) }
    // True until the fetch for this id ends; it drives both the spinner and the one-time focus
    // request below.
    var carregando by remember(movie.id) { mutableStateOf(true) }
    val context = LocalContext.current
    // The two focus flags are not keyed on the movie; they only mirror onFocusChanged of each
    // button and drive its scale and border.
    var focoAssistir by remember { mutableStateOf(false) }
    var focoFavorito by remember { mutableStateOf(false) }
    // Read synchronously during composition, once per movie id; later changes come only from
    // alternarFavorito.
    var favorito by remember(movie.id) { mutableStateOf(ContentFavoritesManager.isFilmeFavorito(context, movie.id)) }

    // Attached to the play button so it can receive initial focus once loading ends.
    val requester = remember { FocusRequester() }

    // Restarts whenever movie.id changes. A failed fetch falls back to the summary, so the screen
    // still shows something. The finally block clears the loading flag on success and on failure
    // alike, so the spinner never stays up and focus is still requested.
    LaunchedEffect(movie.id) {
        try {
            movieDetalhado = IptvApiService.carregarDetalhesFilme(movie)
        } catch (e: Exception) {
            movieDetalhado = movie
        } finally {
            carregando = false
        }
    }

    // Runs on each change of carregando but acts only once it turns false. Any exception from
    // requestFocus is swallowed, so a focus failure leaves the screen usable instead of crashing
    // it.
    LaunchedEffect(carregando) {
        if (!carregando) {
            try {
                requester.requestFocus()
            } catch (e: Exception) {
            }
        }
    }

    // Takes over the system back press for this screen and hands it to the caller.
    BackHandler {
        onVoltar()
    }

    // Flips the local flag first, then persists according to the new value. Example: favorito
    // false becomes true, so adicionarFilme stores movieDetalhado, which is the detailed copy if
    // loading has finished. Going from true to false removes the entry by id only.
    val alternarFavorito = {
        favorito = !favorito
        if (favorito) {
            ContentFavoritesManager.adicionarFilme(context, movieDetalhado)
        } else {
            ContentFavoritesManager.removerFilme(context, movieDetalhado.id)
        }
    }

    // The full-screen gradient runs left to right, from darkest to lightest blue, behind the
    // poster and the text column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.horizontalGradient(
                    listOf(Color(0xFF06101D), Color(0xFF0A1B2D), Color(0xFF102B45))
                )
            )
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The poster is fixed at 255dp wide and 86% of the row height. Crop fills that frame
            // and trims overflow rather than letterboxing.
            Surface(
                modifier = Modifier
                    .width(255.dp)
                    .fillMaxHeight(0.86f),
                shape = RoundedCornerShape(22.dp),
                color = Color(0xFF10263A)
            ) {
                Image(
                    painter = rememberAsyncImagePainter(movieDetalhado.posterUrl),
                    contentDescription = movieDetalhado.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }

            Spacer(modifier = Modifier.width(30.dp))

            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(top = 4.dp, bottom = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // While loading, the spinner sits above the title, which still shows the summary
                // name meanwhile.
                if (carregando) {
                    CircularProgressIndicator(modifier = Modifier.size(30.dp))
                    Spacer(modifier = Modifier.height(8.dp))
                }
                Text(
                    text = movieDetalhado.name,
                    color = Color.White,
                    fontSize = 31.sp,
                    fontWeight = FontWeight.ExtraBold,
                    lineHeight = 32.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )

                Spacer(modifier = Modifier.height(10.dp))

                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Each chip is hidden when its field is blank or a zero placeholder. Example:
                    // duration "01:45:00" shows a chip, "00:00:00" or "0" shows none. Rating gets
                    // a star prefix, so "7.5" renders as "★ 7.5".
                    if (movieDetalhado.year.isNotBlank() && movieDetalhado.year != "0") {
                        InfoChip(movieDetalhado.year)
                    }
                    if (movieDetalhado.duration.isNotBlank() && movieDetalhado.duration != "0" && movieDetalhado.duration != "00:00:00") {
                        InfoChip(movieDetalhado.duration)
                    }
                    if (movieDetalhado.rating.isNotBlank() && movieDetalhado.rating != "0") {
                        InfoChip("★ ${movieDetalhado.rating}")
                    }
                }

                // The genre line and its spacer are skipped together, so a missing genre leaves no
                // empty gap.
                if (movieDetalhado.genre.isNotBlank()) {
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = movieDetalhado.genre,
                        color = Color(0xFF2CB8FF),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }

                Spacer(modifier = Modifier.height(14.dp))

                // The box takes all leftover height through weight(1f), which pushes the buttons
                // and hint to the bottom whether or not a plot exists. The plot is capped at six
                // lines with an ellipsis.
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    if (movieDetalhado.plot.isNotBlank()) {
                        Text(
                            text = movieDetalhado.plot,
                            color = Color(0xFFD2DCE5),
                            fontSize = 15.sp,
                            lineHeight = 21.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 6
                        )
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Click and key paths both call onAssistir. The preview handler runs before
                    // the button's own key handling and returns true for Enter, NumPadEnter and
                    // DPAD center on KeyDown, so it consumes those keys.
                    Button(
                        onClick = onAssistir,
                        modifier = Modifier
                            .focusRequester(requester)
                            .onFocusChanged { focoAssistir = it.isFocused }
                            .onPreviewKeyEvent {
                                if (it.type == KeyEventType.KeyDown &&
                                    (it.key == Key.Enter || it.key == Key.NumPadEnter || it.key == Key.DirectionCenter)
                                ) {
                                    onAssistir()
                                    true
                                } else false
                            }
                            .graphicsLayer {
                                scaleX = if (focoAssistir) 1.04f else 1f
                                scaleY = if (focoAssistir) 1.04f else 1f
                            }
                            .border(
                                width = if (focoAssistir) 3.dp else 0.dp,
                                color = Color.White,
                                shape = RoundedCornerShape(14.dp)
                            )
                            .width(220.dp)
                            .height(58.dp)
                            .focusable(),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF078ED1))
                    ) {
                        Icon(
                            imageVector = Icons.Filled.PlayArrow,
                            contentDescription = null,
                            tint = Color.White
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "ASSISTIR AGORA",
                            color = Color.White,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // This button has no focus requester; it gets focus when the user moves from
                    // the play button, and its colour and label follow favorito.
                    Button(
                        onClick = alternarFavorito,
                        modifier = Modifier
                            .onFocusChanged { focoFavorito = it.isFocused }
                            .onPreviewKeyEvent {
                                // Same key handling as the play button. The favorite is toggled
                                // once per press (not on a held key's repeats), and the event is consumed.
                                if (it.type == KeyEventType.KeyDown &&
                                    (it.key == Key.Enter || it.key == Key.NumPadEnter || it.key == Key.DirectionCenter)
                                ) {
                                    if (it.nativeKeyEvent.repeatCount == 0) alternarFavorito()
                                    true
                                } else false
                            }
                            .graphicsLayer {
                                scaleX = if (focoFavorito) 1.04f else 1f
                                scaleY = if (focoFavorito) 1.04f else 1f
                            }
                            .border(
                                width = if (focoFavorito) 3.dp else 0.dp,
                                color = Color.White,
                                shape = RoundedCornerShape(14.dp)
                            )
                            .width(210.dp)
                            .height(58.dp)
                            .focusable(),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (favorito) Color(0xFFB8860B) else Color(0xFF24384A)
                        )
                    ) {
                        // The label switches between a filled and an empty star so the current
                        // state is visible without focus.
                        Text(
                            text = if (favorito) "★  FAVORITO" else "☆  FAVORITAR",
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                Spacer(modifier = Modifier.height(6.dp))
                // The hint only tells the user about the back key; the BackHandler above does the
                // actual work.
                Text(
                    text = "BACK para voltar",
                    color = Color(0xFF6F8799),
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * Draws one rounded metadata pill with fixed padding and colours; the text is shown as given, and
 * the callers above decide whether a chip appears at all.
 */
@Composable
private fun InfoChip(texto: String) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = Color(0xFF162F45)
    ) {
        Text(
            text = texto,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            color = Color.White,
            fontSize = 14.sp
        )
    }
}
