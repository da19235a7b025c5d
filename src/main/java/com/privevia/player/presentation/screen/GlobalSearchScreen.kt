/*
 * A search over channels, movies and series. The catalogue starts from whatever HomeCacheManager
 * holds and is then reloaded, and the trimmed query is matched case-insensitively as a substring
 * of each name. solicitarAbertura decides whether a picked result opens at once or is parked,
 * together with its card's focus requester, for the PIN dialog. Opening sets resultadoAberto and
 * abertoVisivel, and the screen then shows the detail, player or live TV screen in place of the
 * list. Closing bumps retornos, which scrolls back to the opened card and refocuses it.
 * CardResultadoBusca draws one result row.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.rememberAsyncImagePainter
import com.privevia.player.data.CategoriasHistoricoManager
import com.privevia.player.data.HomeCacheManager
import com.privevia.player.data.ParentalControlManager
import com.privevia.player.data.RecentesManager
import com.privevia.player.domain.Channel
import com.privevia.player.domain.Movie
import com.privevia.player.domain.Series

/**
 * Owns all search state in remembered values. Which screen is drawn is decided by early returns,
 * in this order: movie player, opened result, then the list with any PIN dialog over it.
 */
@Composable
fun GlobalSearchScreen(onVoltar: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    var texto by remember { mutableStateOf("") }
    // These are seeded from the session cache so typing can match before the reload below
    // finishes; orEmpty turns a cache that was never filled into an empty list.
    var canais by remember { mutableStateOf(HomeCacheManager.canais.orEmpty()) }
    var filmes by remember { mutableStateOf(HomeCacheManager.filmes.orEmpty()) }
    var series by remember { mutableStateOf(HomeCacheManager.series.orEmpty()) }
    // Starts true even with a full cache and turns false only after all three loads return, so the
    // spinner shows for the whole reload.
    var carregando by remember { mutableStateOf(true) }
    // While this is non-null the PIN dialog is shown for that result.
    val resultadoPendente = remember { mutableStateOf<ResultadoBuscaGlobal?>(null) }
    // The result that last passed the PIN here; live TV opens unlocked for it.
    var resultadoDesbloqueado by remember { mutableStateOf<ResultadoBuscaGlobal?>(null) }
    // The card to refocus if the PIN dialog is cancelled.
    val focoPendente = remember { mutableStateOf<FocusRequester?>(null) }
    // Kept after closing, since only abertoVisivel hides the result; indiceRetorno uses it to find
    // the card to return to.
    var resultadoAberto by remember { mutableStateOf<ResultadoBuscaGlobal?>(null) }
    val abertoVisivel = remember { mutableStateOf(false) }
    // Checked before abertoVisivel, so the player covers the movie details. Its back only clears
    // this value, which leaves the details showing again.
    var filmeAssistindo by remember { mutableStateOf<Movie?>(null) }
    // Counts closes. 0 means the screen has just been entered, so the search field gets focus
    // instead of a card.
    var retornos by remember { mutableIntStateOf(0) }
    val campoBusca = remember { FocusRequester() }
    val focoRetorno = remember { FocusRequester() }
    val estadoLista = rememberLazyListState()

    // The whole catalogue, kept in HomeCacheManager for the rest of the session.
    LaunchedEffect(Unit) {
        // The three suspend loads run one after another in this coroutine, and each assignment
        // refreshes the results as soon as that kind arrives.
        canais = carregarCanaisGlobais(HomeCacheManager.canais)
        filmes = carregarFilmesGlobais(HomeCacheManager.filmes)
        series = carregarSeriesGlobais(HomeCacheManager.series)
        carregando = false
    }

    // One list mixing the three kinds; an empty search lists nothing.
    val resultados = remember(texto, canais, filmes, series) {
        val termo = texto.trim()
        // Whitespace-only input trims to empty and lists nothing rather than everything.
        if (termo.isEmpty()) {
            emptyList()
        } else {
            canais.filter { it.name.contains(termo, ignoreCase = true) }.map { ResultadoBuscaGlobal.Canal(it) } +
                filmes.filter { it.name.contains(termo, ignoreCase = true) }.map { ResultadoBuscaGlobal.Filme(it) } +
                series.filter { it.name.contains(termo, ignoreCase = true) }.map { ResultadoBuscaGlobal.Serie(it) }
        }
    }
    // This is -1 when nothing has been opened or the opened result is not in the current list, for
    // example after the query changed.
    val indiceRetorno = resultados.indexOf(resultadoAberto)

    // Runs on entry and again after every close, because only retornos keys it.
    LaunchedEffect(retornos) {
        if (retornos == 0) {
            globalSearchScreenFoco(lifecycleOwner, campoBusca)
        } else {
            // Scrolling first makes the lazy list compose that row, so focoRetorno is attached to
            // its Box before focus is requested; without a match, focus goes back to the search
            // field.
            if (indiceRetorno >= 0) estadoLista.scrollToItem(indiceRetorno)
            globalSearchScreenFoco(lifecycleOwner, if (indiceRetorno >= 0) focoRetorno else campoBusca)
        }
    }

    // resultadoAberto is left untouched on purpose, so that the return effect can locate the card
    // it came from.
    val fecharResultado: () -> Unit = {
        filmeAssistindo = null
        retornos++
        abertoVisivel.value = false
    }

    // The early return leaves out the list, the dialog and the BackHandler below while the player
    // is shown.
    filmeAssistindo?.let { filme ->
        MoviePlayerScreen(movie = filme, onBack = { filmeAssistindo = null }, onNext = null)
        return
    }
    if (abertoVisivel.value) {
        // Live TV opens unlocked only when this result is the one that passed the PIN here.
        when (val aberto = resultadoAberto) {
            is ResultadoBuscaGlobal.Canal -> { LiveTvScreen(abrirFavoritos = false, onVoltar = fecharResultado, canalInicial = aberto.item, desbloqueada = aberto == resultadoDesbloqueado); return }
            is ResultadoBuscaGlobal.Filme -> {
                // onAssistir records the movie in recents before setting filmeAssistindo, which
                // the check above then turns into the player.
                MovieDetailsScreen(
                    movie = aberto.item,
                    onAssistir = {
                        RecentesManager.adicionarFilme(context, aberto.item)
                        filmeAssistindo = aberto.item
                    },
                    onVoltar = fecharResultado
                )
                return
            }
            is ResultadoBuscaGlobal.Serie -> { SeriesDetailsScreen(series = aberto.item, onVoltar = fecharResultado); return }
            // A visible flag with nothing opened falls through to the list.
            null -> {}
        }
    }

    // abrir is the single path that shows a result; both the direct open and the PIN confirmation
    // go through it.
    val abrir: (ResultadoBuscaGlobal) -> Unit = {
        resultadoAberto = it
        abertoVisivel.value = true
    }

    // The dialog is composed over the list. Cancel refocuses the parked card inside runCatching,
    // because requestFocus throws when the requester is not attached; confirm records the unlock
    // before opening.
    resultadoPendente.value?.let { pendente ->
        DialogoPinCategoriaFilmes(
            titulo = "Conteúdo protegido",
            onCancelar = {
                resultadoPendente.value = null
                focoPendente.value?.let { foco -> runCatching { foco.requestFocus() } }
            },
            onConfirmado = {
                resultadoPendente.value = null
                resultadoDesbloqueado = pendente
                abrir(pendente)
            },
            verificar = { pin, erroPin, verificando, onConfirmado ->
                dialogoPinBuscaGlobalVerificar(context, pin, erroPin, verificando, onConfirmado)
            }
        )
    }

    // This is registered only while the list is shown, because every other screen returns earlier.
    BackHandler(onBack = onVoltar)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.horizontalGradient(listOf(Color(0xFF06101D), Color(0xFF0A1B2D), Color(0xFF102B45))))
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("BUSCAR", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
        OutlinedTextField(
            value = texto,
            onValueChange = { texto = it },
            label = { Text("Canais, filmes e séries") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().focusRequester(campoBusca)
        )
        when {
            carregando -> CircularProgressIndicator()
            // The when takes the first true branch, so "no results" stays hidden while loading,
            // and also while the query is blank.
            texto.isNotBlank() && resultados.isEmpty() -> Text("Nenhum resultado encontrado.", color = Color(0xFF9CB4C8))
        }
        LazyColumn(state = estadoLista, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only the row at indiceRetorno carries focoRetorno, so at most one card can take the
            // returning focus.
            items(resultados.size) { index ->
                Box(modifier = if (index == indiceRetorno) Modifier.focusRequester(focoRetorno) else Modifier) {
                    ItemsContent(
                        index, resultados, lifecycleOwner, context,
                        onAbrirCanal = { abrir(ResultadoBuscaGlobal.Canal(it)) },
                        onAbrirFilme = { abrir(ResultadoBuscaGlobal.Filme(it)) },
                        onAbrirSerie = { abrir(ResultadoBuscaGlobal.Serie(it)) },
                        resultadoPendente = resultadoPendente,
                        focoPendente = focoPendente
                    )
                }
            }
        }
    }
}

/** Opens the result at once, or parks it and its card's focus behind the PIN when it is adult content. */
internal fun solicitarAbertura(
    lifecycleOwner: LifecycleOwner,
    context: Context,
    resultadoPendente: MutableState<ResultadoBuscaGlobal?>,
    focoPendente: MutableState<FocusRequester?>,
    onAbrirCanal: (Channel) -> Unit,
    onAbrirFilme: (Movie) -> Unit,
    onAbrirSerie: (Series) -> Unit,
    resultado: ResultadoBuscaGlobal,
    focoResultado: FocusRequester
) {
    // Picks that arrive while the lifecycle is below STARTED are ignored.
    if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
    // Channels are classified by their category field and name, while movies and series use
    // categoryId, name and genre.
    val classificacao = when (resultado) {
        is ResultadoBuscaGlobal.Canal -> CategoriasHistoricoManager.classificar(
            CategoriasHistoricoManager.Tipo.CANAIS, resultado.item.category, resultado.item.name
        )
        is ResultadoBuscaGlobal.Filme -> CategoriasHistoricoManager.classificar(
            CategoriasHistoricoManager.Tipo.FILMES, resultado.item.categoryId, resultado.item.name, resultado.item.genre
        )
        is ResultadoBuscaGlobal.Serie -> CategoriasHistoricoManager.classificar(
            CategoriasHistoricoManager.Tipo.SERIES, resultado.item.categoryId, resultado.item.name, resultado.item.genre
        )
    }
    // The PIN is asked only when classificar returns ADULTO and ParentalControlManager.isEnabled
    // is true; anything else opens at once.
    if (classificacao == CategoriasHistoricoManager.Classificacao.ADULTO && ParentalControlManager.isEnabled(context)) {
        // The focus is stored before the result, since setting the result is what shows the dialog
        // that may later need this focus.
        focoPendente.value = focoResultado
        resultadoPendente.value = resultado
        return
    }
    when (resultado) {
        is ResultadoBuscaGlobal.Canal -> onAbrirCanal(resultado.item)
        is ResultadoBuscaGlobal.Filme -> onAbrirFilme(resultado.item)
        is ResultadoBuscaGlobal.Serie -> onAbrirSerie(resultado.item)
    }
}

/**
 * A 76 dp row holding a 90 dp cropped image, the title given the remaining width, and a badge on
 * the right; focusRequester lets the screen refocus this card.
 */
@Composable
internal fun CardResultadoBusca(
    titulo: String,
    imageUrl: String,
    badge: String,
    focusRequester: FocusRequester,
    onClick: () -> Unit
) {
    CartaoFoco(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(76.dp)
            .focusRequester(focusRequester)
    ) {
        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // rememberAsyncImagePainter loads the URL through Coil and keeps the painter across
            // recompositions.
            Image(
                painter = rememberAsyncImagePainter(imageUrl),
                contentDescription = titulo,
                contentScale = ContentScale.Crop,
                modifier = Modifier.width(90.dp).fillMaxSize()
            )
            Text(
                titulo,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f).padding(horizontal = 14.dp)
            )
            Text(
                badge,
                color = Color.White,
                fontSize = 12.sp,
                modifier = Modifier.background(Color(0xCC0288D1), RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 4.dp)
            )
        }
    }
}
