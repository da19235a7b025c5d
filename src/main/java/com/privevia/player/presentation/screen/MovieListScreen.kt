/*
 * Shows a TV-style movie catalogue for one category: a searchable four-column poster grid beside a
 * panel for the movie in focus, with a details screen and a player screen swapped in over it.
 * MovieListScreen keeps all navigation state itself. filmeReproduzindo and filmeDetalhes choose
 * what renders, and the early returns make the player take precedence over details and details
 * over the grid. Focus moves from each CardFilmeTv through onFoco into filmeEmFoco, which
 * PainelFilmeEmFoco displays. Returning from details or the player records the movie id and bumps
 * versaoFoco, which re-runs the effect that scrolls to that card and focuses it.
 */
package com.privevia.player.presentation.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.privevia.player.data.RecentesManager
import com.privevia.player.domain.Movie
import kotlinx.coroutines.delay

@Composable
fun MovieListScreen(
    filmes: List<Movie>,
    nomeCategoria: String,
    onVoltar: () -> Unit
) {
    // The context is used only to pass to RecentesManager.adicionarFilme when playback starts.
    val context = LocalContext.current
    // Matching is a case-insensitive substring test on the name, so an empty text matches every
    // movie.
    var textoBusca by remember { mutableStateOf("") }

    // A non-null value replaces the grid with the details screen, unless filmeReproduzindo is also
    // set, because the player is checked first.
    var filmeDetalhes by remember { mutableStateOf<Movie?>(null) }
    var filmeReproduzindo by remember { mutableStateOf<Movie?>(null) }

    // Keyed on filmes, so a new list resets the focused movie to its first entry, or null when the
    // list is empty.
    var filmeEmFoco by remember(filmes) {
        mutableStateOf<Movie?>(filmes.firstOrNull())
    }

    // Holds the last card focused or clicked and is the second fallback when choosing which card
    // to restore.
    var ultimoFilmeId by remember(filmes) {
        mutableStateOf(filmes.firstOrNull()?.id)
    }

    // Only the card whose id equals this value receives the shared FocusRequester.
    var filmeParaRestaurarFocoId by remember(filmes) {
        mutableStateOf(filmes.firstOrNull()?.id)
    }

    // Incremented to re-run the focus restoration effect when returning to the grid
    var versaoFoco by remember { mutableIntStateOf(0) }

    // There is a single requester, and it is moved between cards by changing
    // filmeParaRestaurarFocoId rather than by keeping one requester per card.
    val focusRequester = remember { FocusRequester() }
    val estadoGradeFilmes = rememberLazyGridState()

    // Recomputed only when the list or the search text changes.
    val filmesFiltrados = remember(filmes, textoBusca) {
        filmes.filter { filme ->
            filme.name.contains(textoBusca, ignoreCase = true)
        }
    }

    // Scrolls to the movie to restore and moves focus back to its card when the grid shows or is
    // returned to; typing in the search field does not re-run it.
    LaunchedEffect(filmes, versaoFoco) {
        // With no visible movies there is no card to focus, and filmesFiltrados[index] below would
        // throw.
        if (filmesFiltrados.isEmpty()) return@LaunchedEffect

        // The fallback order is the explicit restore target, then the last focused id, then the
        // first visible movie.
        val idParaRestaurar = filmeParaRestaurarFocoId
            ?: ultimoFilmeId
            ?: filmesFiltrados.first().id

        // If the id is hidden by the current search, the index falls back to 0. For example,
        // restoring id 42 while the search shows only ids 7 and 9 selects id 7.
        val index = filmesFiltrados
            .indexOfFirst { filme -> filme.id == idParaRestaurar }
            .takeIf { indiceEncontrado -> indiceEncontrado >= 0 }
            ?: 0

        val filme = filmesFiltrados[index]

        // Writing the chosen id back moves the requester onto that card, so it matches the card
        // being scrolled to.
        ultimoFilmeId = filme.id
        filmeParaRestaurarFocoId = filme.id
        filmeEmFoco = filme

        // Scrolling first brings the target card into composition, so its focusRequester modifier
        // can be attached before focus is requested.
        estadoGradeFilmes.scrollToItem(index)

        // Waits before requesting focus, giving the scrolled grid time to compose and lay out the
        // target card.
        delay(120)

        // Keeps a failing requestFocus, for example when no composed card holds the requester,
        // from ending the effect with an exception.
        runCatching {
            focusRequester.requestFocus()
        }
    }

    // Player branch. onBack restores the movie currently playing, which after onNext can differ
    // from the one first opened.
    filmeReproduzindo?.let { filme ->
        val indiceAtual = filmesFiltrados.indexOfFirst { item ->
            item.id == filme.id
        }

        // The next movie follows the filtered order, so the search limits it. On the last item, or
        // when the current movie is no longer listed, onNext is null.
        val proximoFilme = if (indiceAtual >= 0) {
            filmesFiltrados.getOrNull(indiceAtual + 1)
        } else {
            null
        }

        MoviePlayerScreen(
            movie = filme,
            onBack = {
                filmeParaRestaurarFocoId = filme.id
                ultimoFilmeId = filme.id
                filmeEmFoco = filme

                filmeReproduzindo = null
                filmeDetalhes = null

                versaoFoco++
            },
            onNext = proximoFilme?.let { proximo ->
                {
                    // Each movie reached through onNext is also recorded as recent before the
                    // player switches to it.
                    RecentesManager.adicionarFilme(context, proximo)
                    filmeReproduzindo = proximo
                }
            }
        )

        // Returning here means neither the grid nor the BackHandler below is composed while
        // playing.
        return
    }

    // Back first closes the details screen. Only from the grid does it leave through onVoltar.
    BackHandler {
        // Closing details here clears it without bumping versaoFoco, unlike the details screen's
        // own onVoltar, so the restore effect is not re-run.
        if (filmeDetalhes != null) {
            filmeDetalhes = null
        } else {
            onVoltar()
        }
    }

    // onAssistir reads filmeDetalhes again rather than the captured filme, and records it as
    // recent before switching to the player.
    filmeDetalhes?.let { filme ->
        MovieDetailsScreen(
            movie = filme,
            onAssistir = {
                val filmeAtual = filmeDetalhes!!
                RecentesManager.adicionarFilme(context, filmeAtual)
                filmeReproduzindo = filmeAtual
            },
            onVoltar = {
                filmeDetalhes?.let { filmeAtual ->
                    filmeParaRestaurarFocoId = filmeAtual.id
                    // Setting both ids makes the restore effect pick this movie even if a
                    // different card was focused last.
                    ultimoFilmeId = filmeAtual.id
                    filmeEmFoco = filmeAtual
                }

                filmeDetalhes = null

                versaoFoco++
            }
        )

        // Skips the grid while details are open, so the grid and its focus state are rebuilt on
        // return.
        return
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.horizontalGradient(
                    listOf(
                        Color(0xFF06101D),
                        Color(0xFF0A1B2D),
                        Color(0xFF102B45)
                    )
                )
            )
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(18.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title whatever width the 320 dp search field leaves, so
                // long names are cut with an ellipsis.
                Text(
                    text = nomeCategoria,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.ExtraBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                Spacer(Modifier.width(18.dp))

                OutlinedTextField(
                    value = textoBusca,
                    onValueChange = { novoTexto ->
                        textoBusca = novoTexto
                    },
                    modifier = Modifier.width(320.dp),
                    singleLine = true,
                    label = {
                        Text(
                            text = "Buscar filme",
                            fontWeight = FontWeight.Bold
                        )
                    },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,

                        cursorColor = Color.White,

                        focusedLabelColor = Color.White,
                        unfocusedLabelColor = Color.White.copy(alpha = 0.70f),

                        focusedPlaceholderColor = Color.White.copy(alpha = 0.6f),
                        unfocusedPlaceholderColor = Color.White.copy(alpha = 0.6f)
                    )
                )
            }

            Spacer(Modifier.height(14.dp))

            Row(
                modifier = Modifier.fillMaxSize()
            ) {
                // Weights 1.7 to 1 give the grid about 63% of the row width left after the 16 dp
                // spacer, and the panel about 37%.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(4),
                    modifier = Modifier
                        .weight(1.7f)
                        .fillMaxHeight(),
                    state = estadoGradeFilmes,
                    contentPadding = PaddingValues(
                        start = 4.dp,
                        end = 10.dp,
                        bottom = 24.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Keying items by id keeps each card's state tied to its movie while filtering
                    // reorders positions. Lazy grids require these keys to be unique.
                    itemsIndexed(
                        items = filmesFiltrados,
                        key = { _, filme -> filme.id }
                    ) { _, filme ->
                        CardFilmeTv(
                            movie = filme,
                            focusRequester = if (filme.id == filmeParaRestaurarFocoId) {
                                // Attaching the requester conditionally means focus can only be
                                // requested on the one card being restored.
                                focusRequester
                            } else {
                                null
                            },
                            onFoco = {
                                filmeEmFoco = filme
                                ultimoFilmeId = filme.id
                            },
                            onClick = {
                                filmeParaRestaurarFocoId = filme.id
                                ultimoFilmeId = filme.id
                                filmeDetalhes = filme
                            }
                        )
                    }
                }

                Spacer(Modifier.width(16.dp))

                PainelFilmeEmFoco(
                    movie = filmeEmFoco,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
            }
        }
    }
}

/**
 * A poster card that reports when it gains focus and when it is clicked. The optional requester
 * lets the caller move focus onto it.
 */
@Composable
internal fun CardFilmeTv(
    movie: Movie,
    focusRequester: FocusRequester? = null,
    onFoco: () -> Unit,
    onClick: () -> Unit
) {
    // Local focus flag that drives the scale and border highlight, and is reset to false whenever
    // focus leaves the card.
    var focado by remember { mutableStateOf(false) }

    val cardModifier = Modifier
        .fillMaxWidth()
        .then(
            if (focusRequester != null) {
                Modifier.focusRequester(focusRequester)
            } else {
                Modifier
            }
        )
        .onFocusChanged { estadoFoco ->
            focado = estadoFoco.isFocused

            // onFoco fires only on gaining focus, never on losing it, so the panel keeps showing
            // the last focused movie.
            if (estadoFoco.isFocused) {
                onFoco()
            }
        }
        .graphicsLayer {
            // A 6% enlargement applied in the graphics layer, so it does not change the layout or
            // push neighbouring cards.
            scaleX = if (focado) 1.06f else 1f
            scaleY = if (focado) 1.06f else 1f
        }
        .border(
            width = if (focado) 3.dp else 0.dp,
            color = Color(0xFF2CB8FF),
            shape = RoundedCornerShape(14.dp)
        )

    // The click and focus modifiers are chained after the shared modifier, so the focus observer
    // and border wrap the whole clickable surface.
    Surface(
        modifier = cardModifier
            .clickable {
                onClick()
            }
            .focusable(),
        shape = RoundedCornerShape(14.dp),
        color = Color(0xFF10263A)
    ) {
        Column {
            // Crops the poster to a fixed 0.68 width-to-height ratio, so every card in a row has
            // the same height whatever the image size.
            Image(
                painter = rememberAsyncImagePainter(
                    model = movie.posterUrl
                ),
                contentDescription = movie.name,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.68f),
                contentScale = ContentScale.Crop
            )

            Column(
                modifier = Modifier.padding(9.dp)
            ) {
                Text(
                    text = movie.name,
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                // A blank year or the value "0" hides the year line entirely.
                if (movie.year.isNotBlank() && movie.year != "0") {
                    Spacer(Modifier.height(3.dp))

                    Text(
                        text = movie.year,
                        color = Color(0xFF8FA6B8),
                        fontSize = 11.sp
                    )
                }
            }
        }
    }
}

/**
 * Side panel for the focused movie, with a placeholder when there is none, which happens only when
 * the category list is empty.
 */
@Composable
private fun PainelFilmeEmFoco(
    movie: Movie?,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        color = Color(0xA6122436)
    ) {
        if (movie == null) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Selecione um filme",
                    color = Color.LightGray
                )
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(18.dp)
            ) {
                // weight(1f) lets the poster take the height the text below leaves free, and Fit
                // shows it whole instead of cropped.
                Image(
                    painter = rememberAsyncImagePainter(
                        model = movie.posterUrl
                    ),
                    contentDescription = movie.name,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentScale = ContentScale.Fit
                )

                Spacer(Modifier.height(14.dp))

                Text(
                    text = movie.name,
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )

                // Uses the same year rule as the card, so both views hide the same values.
                if (movie.year.isNotBlank() && movie.year != "0") {
                    Spacer(Modifier.height(6.dp))

                    Text(
                        text = movie.year,
                        color = Color(0xFF2CB8FF),
                        fontSize = 14.sp
                    )
                }

                Spacer(Modifier.height(10.dp))

                // Static hint only. Opening details is handled by the card's click, not by this
                // panel.
                Text(
                    text = "Pressione OK para abrir",
                    color = Color(0xFF91A7BA),
                    fontSize = 13.sp
                )
            }
        }
    }
}
