/*
 * Shows one category's series as a four-column poster grid with a search field and a side preview
 * panel, driven by D-pad focus. SeriesListScreen keeps the selected, previewed and last-focused
 * series in remembered state, and each SerieCardTv reports focus and clicks back through callbacks
 * that update that state. A click sets the selection, which replaces the whole list with
 * SeriesDetailsScreen. Leaving details clears the selection and bumps a request counter, and that
 * re-runs an effect that scrolls to the remembered series and asks its card for focus. Titles go
 * through limparAnoDuplicado before display so that a repeated trailing year shows only once.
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
import androidx.compose.ui.draw.clip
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.privevia.player.domain.Series
import kotlinx.coroutines.delay

/**
 * Entry point for a category. Back on the list calls onVoltar, while the details view is reached
 * and left only through the local serieSelecionada state.
 */
@Composable
fun SeriesListScreen(
    series: List<Series>,
    nomeCategoria: String,
    onVoltar: () -> Unit
) {
    // When non-null the function renders only the details screen and returns before any list UI is
    // built.
    var serieSelecionada by remember { mutableStateOf<Series?>(null) }
    // Not keyed on series, so it keeps its value when a new list arrives. The restore effect
    // overwrites it whenever the filtered list is non-empty.
    var seriePreview by remember { mutableStateOf(series.firstOrNull()) }
    var busca by remember { mutableStateOf("") }
    // Keyed on series, so a new list instance resets both remembered ids to its first item. Every
    // write shown sets the two ids together.
    var ultimaSerieId by remember(series) { mutableStateOf(series.firstOrNull()?.id) }
    var serieIdPersistido by remember(series) { mutableStateOf(series.firstOrNull()?.id) }
    // Only ever incremented. Each bump changes a key of the restore effect, so it relaunches even
    // when series is unchanged.
    var reabrirPanelRequest by remember { mutableIntStateOf(0) }

    // One requester shared by the cards that match the remembered ids, so the effect can focus a
    // card without knowing its index.
    val focoSerieRestaurada = remember { FocusRequester() }
    val gridState = rememberLazyGridState()

    // Case-insensitive substring match on the name. An empty search keeps every series, because
    // contains("") is true.
    val seriesFiltradas = remember(series, busca) {
        series.filter { it.name.contains(busca, ignoreCase = true) }
    }

    // Restores the grid position and focus to the last series after the list (re)appears; typing in
    // the search field does not re-run it.
    LaunchedEffect(series, reabrirPanelRequest) {
        // The effect is declared before the early return, so it still launches while details are
        // shown. It exits there because the grid is not composed.
        if (serieSelecionada != null) return@LaunchedEffect
        // An empty filter result has no grid to scroll and no card to focus.
        if (seriesFiltradas.isEmpty()) return@LaunchedEffect

        // Target order is the persisted id, then the last id, then the first filtered item. Right
        // after a new list arrives, both ids hold that list's first id.
        val idAlvo =
            serieIdPersistido
                ?: ultimaSerieId
                ?: seriesFiltradas.first().id

        // The effect uses the filtered list captured when it launched. If the target is hidden by
        // the search, indexOfFirst gives -1 and the code falls back to index 0. For example, a
        // target at position 6 scrolls to 6, and a missing one scrolls to 0.
        val index = seriesFiltradas.indexOfFirst { it.id == idAlvo }.takeIf { it >= 0 } ?: 0
        val item = seriesFiltradas[index]

        // Re-syncs all three remembered values to the item actually chosen, which matters when the
        // fallback to index 0 picked a different series.
        seriePreview = item
        ultimaSerieId = item.id
        serieIdPersistido = item.id

        // The lazy grid composes only items near the viewport, so the target card must be scrolled
        // into place before its focusRequester modifier exists.
        gridState.scrollToItem(index)

        // Gives the scrolled card time to be composed and attach the requester before focus is
        // requested.
        delay(150)

        // requestFocus throws when no composed node holds the requester. The exception is
        // swallowed here, so focus just stays where it was.
        runCatching {
            focoSerieRestaurada.requestFocus()
        }
    }

    if (serieSelecionada != null) {
        val s = serieSelecionada!!

        SeriesDetailsScreen(
            series = s,
            onVoltar = {
                serieSelecionada?.let { serieVoltando ->
                    ultimaSerieId = serieVoltando.id
                    serieIdPersistido = serieVoltando.id
                    seriePreview = serieVoltando
                }

                serieSelecionada = null
                reabrirPanelRequest += 1
            }
        )

        // Returning here also keeps this screen's BackHandler from being registered while details
        // are shown.
        return
    }

    // Registered only in the list view.
    BackHandler(onBack = { onVoltar() })

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.horizontalGradient(
                    listOf(
                        Color(0xFF06101C),
                        Color(0xFF0A1D30),
                        Color(0xFF102E49)
                    )
                )
            )
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 14.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = nomeCategoria,
                        color = Color.White,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )

                    Spacer(modifier = Modifier.height(3.dp))

                    // Counts the filtered list, so the number follows the search text.
                    Text(
                        text = "${seriesFiltradas.size} títulos",
                        color = Color(0xFFA9BACB),
                        fontSize = 13.sp
                    )
                }

                // Each keystroke updates busca and refilters the grid. The restore effect is not
                // keyed on busca, so typing does not move focus.
                OutlinedTextField(
                    value = busca,
                    onValueChange = { busca = it },
                    modifier = Modifier
                        .width(280.dp)
                        .height(54.dp),
                    placeholder = {
                        Text(text = "Buscar")
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedContainerColor = Color(0xFF0B1D2D),
                        unfocusedContainerColor = Color(0xFF0B1D2D),
                        cursorColor = Color(0xFF24B9FF),
                        focusedBorderColor = Color(0xFF24B9FF),
                        unfocusedBorderColor = Color(0xFF31465A)
                    )
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                Box(
                    modifier = Modifier
                        .weight(1.55f)
                        .fillMaxHeight()
                ) {
                    // An empty filter result shows a message in place of the grid. gridState stays
                    // remembered in the meantime.
                    if (seriesFiltradas.isEmpty()) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "Nenhuma série encontrada.",
                                color = Color.White,
                                fontSize = 16.sp
                            )
                        }
                    } else {
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(4),
                            modifier = Modifier.fillMaxSize(),
                            state = gridState,
                            contentPadding = PaddingValues(
                                end = 4.dp,
                                bottom = 24.dp
                            ),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Keys are series ids, so per-card remembered state follows the series
                            // when filtering shifts positions. Lazy grids require unique keys, so
                            // a duplicate id throws.
                            items(
                                count = seriesFiltradas.size,
                                key = { index -> seriesFiltradas[index].id }
                            ) { index ->
                                val item = seriesFiltradas[index]
                                // A card gets the shared requester if it matches any of the three
                                // remembered ids. When they name different cards, more than one
                                // card holds the requester at once.
                                val restaurarFoco =
                                    item.id == ultimaSerieId ||
                                        item.id == serieIdPersistido ||
                                        item.id == seriePreview?.id

                                // Focus alone updates the preview and both remembered ids. Click
                                // does the same and also opens details.
                                SerieCardTv(
                                    series = item,
                                    requester = if (restaurarFoco) focoSerieRestaurada else null,
                                    onFocus = {
                                        seriePreview = item
                                        ultimaSerieId = item.id
                                        serieIdPersistido = item.id
                                    },
                                    onClick = {
                                        seriePreview = item
                                        ultimaSerieId = item.id
                                        serieIdPersistido = item.id
                                        serieSelecionada = item
                                    }
                                )
                            }
                        }
                    }
                }

                Surface(
                    modifier = Modifier
                        .weight(0.75f)
                        .fillMaxHeight(),
                    shape = RoundedCornerShape(22.dp),
                    color = Color(0xFF081827).copy(alpha = 0.96f)
                ) {
                    SeriePreviewPanel(
                        series = seriePreview
                    )
                }
            }
        }
    }
}

@Composable
internal fun SerieCardTv(
    series: Series,
    requester: FocusRequester?,
    onFocus: () -> Unit,
    onClick: () -> Unit
) {
    // Keyed on the series id, so a slot reused for another series starts unfocused.
    var focado by remember(series.id) { mutableStateOf(false) }
    // Computed on every recomposition, and the same value serves as both the visible title and the
    // image description.
    val tituloLimpo = series.name.limparAnoDuplicado()

    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.62f)
            .then(
                requester?.let {
                    // Only restore targets attach the requester, and all other cards pass the
                    // modifier through unchanged.
                    Modifier.focusRequester(it)
                } ?: Modifier
            )
            .onFocusChanged {
                // Drives the scale and border below. onFocus fires only on gaining focus, never on
                // losing it.
                focado = it.isFocused
                if (it.isFocused) {
                    onFocus()
                }
            }
            .onPreviewKeyEvent { event ->
                if (
                    event.type == KeyEventType.KeyDown &&
                    (
                        event.key == Key.Enter ||
                            event.key == Key.NumPadEnter ||
                            event.key == Key.DirectionCenter
                        )
                ) {
                    onClick()
                    true
                } else {
                    false
                }
            }
            .graphicsLayer {
                // A focused card is drawn 4.5% larger. graphicsLayer scales only the drawing, so
                // grid layout and spacing do not change.
                scaleX = if (focado) 1.045f else 1f
                scaleY = if (focado) 1.045f else 1f
            }
            .border(
                width = if (focado) 3.dp else 0.dp,
                color = if (focado) Color(0xFF24B9FF) else Color.Transparent,
                shape = RoundedCornerShape(14.dp)
            )
            .focusable(),
        shape = RoundedCornerShape(14.dp),
        color = Color(0xFF10253A)
    ) {
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            Image(
                painter = rememberAsyncImagePainter(series.posterUrl),
                contentDescription = tituloLimpo,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(14.dp)),
                contentScale = ContentScale.Crop
            )

            // Dark gradient behind the bottom 72 dp keeps the white title readable over any
            // poster.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(72.dp)
                    .align(Alignment.BottomCenter)
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.92f)
                            )
                        )
                    )
            )

            Text(
                text = tituloLimpo,
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 9.dp, end = 9.dp, bottom = 9.dp)
            )
        }
    }
}

@Composable
private fun SeriePreviewPanel(
    series: Series?
) {
    // series is null only when the screen's list was empty on first composition, because
    // seriePreview starts as firstOrNull.
    if (series == null) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "Selecione uma série",
                color = Color(0xFFA9BACB),
                fontSize = 15.sp
            )
        }

        return
    }

    val tituloLimpo = series.name.limparAnoDuplicado()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) lets the poster take whatever height the text rows below leave free.
        Image(
            painter = rememberAsyncImagePainter(series.posterUrl),
            contentDescription = tituloLimpo,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(16.dp)),
            contentScale = ContentScale.Crop
        )

        Spacer(modifier = Modifier.height(14.dp))

        Text(
            text = tituloLimpo,
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )

        // A blank year or "0" is treated as absent, and the row and its spacer are skipped.
        if (series.year.isNotBlank() && series.year != "0") {
            Spacer(modifier = Modifier.height(6.dp))

            Text(
                text = series.year,
                color = Color(0xFF9FB2C5),
                fontSize = 13.sp
            )
        }

        if (series.genre.isNotBlank()) {
            Spacer(modifier = Modifier.height(6.dp))

            Text(
                text = series.genre,
                color = Color(0xFF9FB2C5),
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // Same rule as the year: a blank rating or "0" hides the star line.
        if (series.rating.isNotBlank() && series.rating != "0") {
            Spacer(modifier = Modifier.height(6.dp))

            Text(
                text = "★ ${series.rating}",
                color = Color(0xFFFFD54F),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }

        Spacer(modifier = Modifier.height(10.dp))

        Text(
            text = "OK  Ver detalhes",
            color = Color(0xFF24B9FF),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Collapses two equal four-digit years in parentheses at the end of a name. "Show (2019) (2019)"
 * becomes "Show (2019)", while "Show (2018) (2019)" is left as it is. The pattern is anchored to
 * the end, so a pair elsewhere in the name is not touched.
 */
private fun String.limparAnoDuplicado(): String {
    return Regex("""\s*\((\d{4})\)\s*\((\d{4})\)\s*$""")
        .replace(this) { resultado ->
            val anoA = resultado.groupValues[1]
            // Group 1 and group 2 hold the two four-digit years in order.
            val anoB = resultado.groupValues[2]

            // The whole match, including any surrounding whitespace, is replaced by one space and
            // one year, so "Show(2019)(2019) " also becomes "Show (2019)".
            if (anoA == anoB) {
                " ($anoA)"
            } else {
                // Returning the matched text unchanged leaves different years as they were.
                resultado.value
            }
        }
}
