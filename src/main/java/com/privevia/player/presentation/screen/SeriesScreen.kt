/*
 * Shows the series categories and, once one is opened, that category's series list;
 * SeriesDetailsScreen shows one series' seasons and episodes. SeriesScreen keeps its state in
 * remembered MutableStates and passes them to abrirCategoria, the PIN dialog and
 * CategoriaSerieItem. A non-null series value swaps the category list for SeriesListScreen. A
 * non-null categoriaPendente puts the PIN dialog over the screen, and confirming it runs
 * abrirCategoria. Each increment of restaurarCategoriaToken re-runs the effect that puts focus
 * back on the category list.
 */
package com.privevia.player.presentation.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.rememberAsyncImagePainter
import com.privevia.player.data.ContentFavoritesManager
import com.privevia.player.data.IptvApiService
import com.privevia.player.data.ParentalControlManager
import com.privevia.player.data.ProgressoManager
import com.privevia.player.data.RecentesManager
import com.privevia.player.domain.Category
import com.privevia.player.domain.Episode
import com.privevia.player.domain.Series
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Background gradient shared by SeriesScreen and SeriesDetailsScreen, built once at file level
 * instead of on every recomposition.
 */
private val FundoSeries = Brush.horizontalGradient(listOf(Color(0xFF06101C), Color(0xFF0A1D30), Color(0xFF102E49)))

@Composable
fun SeriesScreen(onVoltar: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()

    var categorias by remember { mutableStateOf<List<Category>>(emptyList()) }
    var carregandoCategorias by remember { mutableStateOf(true) }
    // Id of the category that should hold focus; it stays null until the categories load, and then
    // the first category's id is used unless one was already chosen.
    val categoriaFocoId = remember { mutableStateOf<String?>(null) }
    // Written by abrirCategoria with the id of the last category opened.
    val ultimaCategoriaId = remember { mutableStateOf<String?>(null) }
    val carregandoSeries = remember { mutableStateOf(false) }
    // Category waiting for its PIN; while it is non-null the PIN dialog is composed.
    val categoriaPendente = remember { mutableStateOf<Category?>(null) }
    val erro = remember { mutableStateOf("") }
    // Title passed to SeriesListScreen: the opened category's name in upper case, so "Ação"
    // becomes "AÇÃO".
    val nomeCategoriaSelecionada = remember { mutableStateOf("SÉRIES") }
    val categoriaAberta = remember { mutableStateOf<Category?>(null) }
    // Null means the category list is shown; any list, including one just loaded, means
    // SeriesListScreen is shown instead.
    val series = remember { mutableStateOf<List<Series>?>(null) }
    val restaurarCategoriaToken = remember { mutableIntStateOf(0) }
    // The running series load, kept so that opening another category or an ON_STOP can cancel it.
    val carregamento = remember { mutableStateOf<Job?>(null) }
    val focoCategoriaRestaurada = remember { FocusRequester() }

    // Leaving the app locks the session, drops a pending PIN and closes an open adult category.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, evento ->
            if (evento == Lifecycle.Event.ON_STOP) {
                // The session is locked on every stop, whether or not an adult category is open.
                ParentalControlManager.lockSession()
                categoriaPendente.value = null
                // categoriaAberta is null when nothing is open, and a null name is passed on as it
                // is; only an enabled parental control together with an adult open category closes
                // the list.
                if (ParentalControlManager.isEnabled(context) &&
                    ParentalControlManager.isAdultContent(categoriaAberta.value?.name)
                ) {
                    // Cancelling first keeps a load that finishes late from setting series again
                    // after the list was closed.
                    carregamento.value?.cancel()
                    series.value = null
                    carregandoSeries.value = false
                    categoriaAberta.value = null
                    // The increment re-runs the focus effect, so focus goes back to the category
                    // list.
                    restaurarCategoriaToken.intValue++
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Builds the DisposableEffectResult that must end this effect block, from the owner, the
        // observer and the load job.
        SeriesScreenOnDispose(lifecycleOwner, observer, carregamento)
    }

    LaunchedEffect(Unit) {
        try {
            // Runs once per entry into the composition; on failure categorias stays empty and only
            // the message is shown.
            categorias = IptvApiService.carregarCategoriasSeries()
        } catch (_: Exception) {
            erro.value = "Não foi possível carregar as categorias de séries."
        } finally {
            // Cleared on success and on failure alike, which also starts the focus effect below.
            carregandoCategorias = false
        }
    }

    // Runs when loading ends and again at each token increment.
    LaunchedEffect(carregandoCategorias, restaurarCategoriaToken.intValue) {
        if (carregandoCategorias) return@LaunchedEffect
        // Only fills an empty choice, so a category restored after closing its list keeps focus.
        if (categoriaFocoId.value == null) categoriaFocoId.value = categorias.firstOrNull()?.id
        // Gives the list time to compose its items before focus is requested.
        delay(120)
        // requestFocus throws while the requester is attached to no node, for example when there
        // are no categories, so the failure is swallowed.
        runCatching { focoCategoriaRestaurada.requestFocus() }
    }

    // While a list is loaded, only SeriesListScreen is composed; its back action clears series and
    // categoriaAberta and bumps the token to restore focus.
    series.value?.let { lista ->
        SeriesListScreen(lista, nomeCategoriaSelecionada.value) {
            series.value = null
            categoriaAberta.value = null
            restaurarCategoriaToken.intValue++
        }
        // Returning here also skips the BackHandler below, so this screen's onVoltar is not
        // registered while the list is showing.
        return
    }

    categoriaPendente.value?.let { categoria ->
        key(categoria.id) {
            DialogoPinCategoriaFilmes(
                onCancelar = {
                    categoriaPendente.value = null
                    restaurarCategoriaToken.intValue++
                },
                onConfirmado = {
                    categoriaPendente.value = null
                    abrirCategoria(
                        coroutineScope = coroutineScope,
                        carregandoSeries = carregandoSeries,
                        erro = erro,
                        ultimaCategoriaId = ultimaCategoriaId,
                        categoriaFocoId = categoriaFocoId,
                        nomeCategoriaSelecionada = nomeCategoriaSelecionada,
                        categoriaAberta = categoriaAberta,
                        series = series,
                        restaurarCategoriaToken = restaurarCategoriaToken,
                        carregamento = carregamento,
                        category = categoria
                    )
                },
                verificar = { pin, erroPin, verificando, onConfirmado ->
                    verificarPinCategoriaSeries(
                        context, { pin.value }, onConfirmado, { pin.value = it }, { erroPin.value = it }, { verificando.value = it }
                    )
                }
            )
        }
    }

    // Registered while the category list or the PIN dialog is showing.
    BackHandler(onBack = onVoltar)

    Row(modifier = Modifier.fillMaxSize().background(FundoSeries).padding(24.dp)) {
        Column(modifier = Modifier.width(340.dp).fillMaxHeight(), verticalArrangement = Arrangement.Center) {
            Text("SÉRIES", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.ExtraBold)
            Text("Escolha uma categoria", color = Color(0xFF9CB4C8), fontSize = 17.sp)
            if (erro.value.isNotBlank()) Text(erro.value, color = Color(0xFFFFB4AB), fontSize = 14.sp)
        }
        Surface(modifier = Modifier.weight(1f).fillMaxHeight(), shape = RoundedCornerShape(24.dp), color = Color(0xA60A1827)) {
            // A spinner replaces the list while the categories load and while one category's
            // series load.
            if (carregandoCategorias || carregandoSeries.value) {
                Box(contentAlignment = androidx.compose.ui.Alignment.Center) { CircularProgressIndicator() }
            } else {
                LazyColumn(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // CategoriaSerieItem returns a function that is called at once with this item
                    // scope and the index.
                    items(categorias.size, key = { categorias[it].id }) { i ->
                        CategoriaSerieItem(
                            categorias, focoCategoriaRestaurada, context, coroutineScope, categoriaFocoId, ultimaCategoriaId,
                            carregandoSeries, categoriaPendente, erro, nomeCategoriaSelecionada, categoriaAberta, series,
                            restaurarCategoriaToken, carregamento
                        )(this, i)
                    }
                }
            }
        }
    }
}

/** Loads one series category; an empty answer stays on the category list with a message. */
internal fun abrirCategoria(
    coroutineScope: CoroutineScope,
    carregandoSeries: MutableState<Boolean>,
    erro: MutableState<String>,
    ultimaCategoriaId: MutableState<String?>,
    categoriaFocoId: MutableState<String?>,
    nomeCategoriaSelecionada: MutableState<String>,
    categoriaAberta: MutableState<Category?>,
    series: MutableState<List<Series>?>,
    restaurarCategoriaToken: MutableIntState,
    carregamento: MutableState<Job?>,
    category: Category
) {
    // Cancelling first means only the latest category's result can reach series.
    carregamento.value?.cancel()
    carregandoSeries.value = true
    erro.value = ""
    ultimaCategoriaId.value = category.id
    categoriaFocoId.value = category.id
    nomeCategoriaSelecionada.value = category.name.uppercase()
    // Set before the load starts, so an ON_STOP during loading already sees an adult category.
    categoriaAberta.value = category
    carregamento.value = coroutineScope.launch {
        try {
            // This call is not wrapped in a catch: if it throws, only the finally step runs, so
            // the spinner clears while erro and categoriaAberta keep the values set above.
            val resultado = carregarSeriesCategoria(category)
            // An empty result closes the category again and bumps the token, so focus goes back to
            // the category list.
            if (resultado.isEmpty()) {
                erro.value = "Nenhuma série encontrada nesta categoria."
                categoriaAberta.value = null
                restaurarCategoriaToken.intValue++
            } else {
                // A non-empty list swaps the screen to SeriesListScreen on the next composition.
                series.value = resultado
            }
        } finally {
            carregandoSeries.value = false
        }
    }
}

@Composable
internal fun CategoriaSerieTv(nome: String, icone: String, focusRequester: FocusRequester?, onFocus: () -> Unit, onClick: () -> Unit) =
    CategoriaFilmeItem(nome, icone, focusRequester, onFocus, onClick)

@Composable
fun SeriesDetailsScreen(series: Series, onVoltar: () -> Unit) {
    val context = LocalContext.current
    // These states are keyed on series.id, so passing another series resets them;
    // episodioReproduzindo, episodioFocoId and versao are not keyed.
    var serieDetalhada by remember(series.id) { mutableStateOf(series) }
    var episodios by remember(series.id) { mutableStateOf<List<Episode>>(emptyList()) }
    var carregando by remember(series.id) { mutableStateOf(true) }
    var temporada by remember(series.id) { mutableStateOf<Int?>(null) }
    var episodioReproduzindo by remember { mutableStateOf<Episode?>(null) }
    var episodioFocoId by remember { mutableStateOf<String?>(null) }
    var favorito by remember(series.id) { mutableStateOf(ContentFavoritesManager.isSerieFavorita(context, series.id)) }
    // Bumped on return from the player so the watched marks are read again.
    var versao by remember { mutableIntStateOf(0) }
    val focoTemporada = remember { FocusRequester() }
    val focoEpisodio = remember { FocusRequester() }

    // Records the series in recents and prepares its progress before any network call. Details and
    // episodes are then loaded in that order, and any exception is swallowed. If the details load
    // but the episodes fail, episodios stays empty and temporada stays null.
    LaunchedEffect(series.id) {
        RecentesManager.adicionarSerie(context, series)
        ProgressoManager.prepararSerie(context, series.id, series.name)
        try {
            serieDetalhada = IptvApiService.carregarDetalhesSerie(series)
            episodios = IptvApiService.carregarEpisodiosSerie(series.id)
            // The first episode's season is the default, which need not be the lowest season.
            temporada = episodios.firstOrNull()?.season
        } catch (_: Exception) {
        } finally {
            carregando = false
        }
    }

    // While an episode plays, only the player is composed; coming back remembers that episode for
    // focus.
    episodioReproduzindo?.let { episodio ->
        EpisodePlayerScreen(series.id, episodio, episodios) {
            episodioFocoId = episodio.id
            episodioReproduzindo = null
            versao++
        }
        return
    }

    BackHandler(onBack = onVoltar)

    // Seasons [2, 1, 2] give the row [1, 2].
    val temporadas = remember(episodios) { episodios.map { it.season }.distinct().sorted() }
    // A null temporada, when there are no episodes, matches nothing and gives an empty list.
    val episodiosTemporada = remember(episodios, temporada, versao) { episodios.filter { it.season == temporada } }

    LaunchedEffect(carregando, versao) {
        if (carregando) return@LaunchedEffect
        delay(120)
        // Coming back from the player focuses the remembered episode; otherwise focus goes to the
        // season row.
        runCatching { if (episodioFocoId != null) focoEpisodio.requestFocus() else focoTemporada.requestFocus() }
    }

    Row(modifier = Modifier.fillMaxSize().background(FundoSeries).padding(24.dp)) {
        Image(
            painter = rememberAsyncImagePainter(serieDetalhada.posterUrl),
            contentDescription = serieDetalhada.name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.width(220.dp).fillMaxHeight(0.8f)
        )
        Column(modifier = Modifier.weight(1f).padding(start = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(serieDetalhada.name, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
            Text(
                listOf(serieDetalhada.year, serieDetalhada.genre, serieDetalhada.rating.takeIf { it.isNotBlank() }?.let { "★ $it" })
                    .filter { !it.isNullOrBlank() }.joinToString(" • "),
                color = Color(0xFF9CB4C8),
                fontSize = 15.sp
            )
            Text(serieDetalhada.plot, color = Color.White, fontSize = 15.sp, maxLines = 4)
            BotaoDns(if (favorito) "★ REMOVER DOS FAVORITOS" else "☆ FAVORITAR") {
                // The local flag flips first; the stored favorite then follows it, using the
                // detailed series.
                favorito = !favorito
                if (favorito) {
                    ContentFavoritesManager.adicionarSerie(context, serieDetalhada)
                } else {
                    ContentFavoritesManager.removerSerie(context, serieDetalhada.id)
                }
            }
            if (carregando) CircularProgressIndicator()
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(temporadas.size) { index ->
                    DetalhesTemporadaItem(temporadas, temporada, focoTemporada) { temporada = it }(this, index)
                }
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(episodiosTemporada.size, key = { episodiosTemporada[it].id }) { index ->
                    EpisodiosItem(episodiosTemporada, context, series.id, episodioFocoId, focoEpisodio) { episodioReproduzindo = it }(this, index)
                }
            }
        }
    }
}

@Composable
internal fun TemporadaCardTv(temporada: Int, focusRequester: FocusRequester?, onClick: () -> Unit) {
    // Renders as "TEMPORADA 2" for season 2.
    CardTextoTv("TEMPORADA $temporada", focusRequester, onClick)
}

@Composable
internal fun EpisodioCardTv(episode: Episode, concluido: Boolean, focusRequester: FocusRequester?, onClick: () -> Unit) {
    // A completed episode 3 named "Piloto" reads "✓ E3 • Piloto".
    CardTextoTv((if (concluido) "✓ " else "") + "E${episode.episodeNumber} • ${episode.title}", focusRequester, onClick)
}

@Composable
private fun CardTextoTv(texto: String, focusRequester: FocusRequester?, onClick: () -> Unit) {
    CartaoFoco(
        onClick = onClick,
        modifier = Modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .fillMaxWidth(0.9f)
            .height(48.dp),
        canto = 12.dp
    ) {
        Text(texto, color = Color.White, fontSize = 15.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
    }
}
