/*
 * The home screen: a menu row followed by content rows. HomeScreen keeps navigation in nullable
 * MutableStates, and the first one set, checked in a fixed order, replaces the home with a player,
 * detail, live TV or section screen through an early return. voltarParaHome clears them all and
 * bumps versaoDados, so every row rereads storage. Each content open goes through abrirFilmeHome,
 * abrirSerieHome or abrirEpisodioHome into abrirProtegidoHome, which either runs it or parks it in
 * acaoPinHome for the PIN dialog. The settings and parental-control dialogs are composed after the
 * list, and duracaoFilmeParaMs turns duration text into milliseconds.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.rememberAsyncImagePainter
import com.privevia.player.data.CategoriasHistoricoManager
import com.privevia.player.data.ContentFavoritesManager
import com.privevia.player.data.DnsApkDownloadManager
import com.privevia.player.data.FavoritesManager
import com.privevia.player.data.HomeCacheManager
import com.privevia.player.data.ParentalControlManager
import com.privevia.player.data.ProgressoManager
import com.privevia.player.data.RecentesManager
import com.privevia.player.data.RecomendacoesManager
import com.privevia.player.domain.Channel
import com.privevia.player.domain.Episode
import com.privevia.player.domain.Movie
import com.privevia.player.domain.Series
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * fazerLogout runs only when the SAIR action is confirmed.
 */
@Composable
fun HomeScreen(fazerLogout: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Widths under 900 dp give compact cards; for example, 720 dp draws 110 dp posters and 960 dp
    // draws 140 dp ones.
    val modoCompacto = LocalConfiguration.current.screenWidthDp < 900

    // Each of these, when set, replaces the home through the early returns below; voltarParaHome
    // resets them all together.
    val filmeAssistindo = remember { mutableStateOf<Movie?>(null) }
    val filmeSelecionadoHome = remember { mutableStateOf<Movie?>(null) }
    val serieSelecionadaHome = remember { mutableStateOf<Series?>(null) }
    val episodioContinuar = remember { mutableStateOf<Pair<String, Episode>?>(null) }
    val abrirTvAoVivo = remember { mutableStateOf(false) }
    val abrirFavoritosHome = remember { mutableStateOf(false) }
    var telaMenu by remember { mutableStateOf<String?>(null) }

    // Holds the deferred opening; while it is non-null the PIN dialog is shown.
    val acaoPinHome = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Holds the key of the one item last authorised, such as "FILMES:42"; authorising another item
    // replaces it.
    val chaveAutorizadaHome = remember { mutableStateOf<String?>(null) }
    // Incremented on every PIN request. It keys the dialog so that each request starts fresh, even
    // when an action was already pending.
    val tokenPinHome = remember { mutableIntStateOf(0) }

    var mostrarConfiguracoes by remember { mutableStateOf(false) }
    var acaoConfiguracao by remember { mutableStateOf<AcaoConfiguracao?>(null) }
    var mostrarControlePais by remember { mutableStateOf(false) }
    var acaoControlePais by remember { mutableStateOf<AcaoControlePais?>(null) }
    // Download state passed to iniciarDownloadDns and then shown by DnsDownloadDialog.
    val estadoInicialDns = remember { mutableStateOf(DnsApkDownloadManager.Estado()) }
    val mostrarDownloadDns = remember { mutableStateOf(false) }
    val iniciandoDownloadDns = remember { mutableStateOf(false) }

    // Bumped whenever the home comes back into view or a clean-up runs, so every row is read again; the
    // catalogue keys the history rows too, since its categories decide what they may show.
    var versaoDados by remember { mutableIntStateOf(0) }
    // The single way back from every sub-screen. Clearing all states at once means that, for
    // example, leaving the movie player also drops the details it came from.
    val voltarParaHome: () -> Unit = {
        filmeAssistindo.value = null
        filmeSelecionadoHome.value = null
        serieSelecionadaHome.value = null
        episodioContinuar.value = null
        abrirTvAoVivo.value = false
        abrirFavoritosHome.value = false
        telaMenu = null
        versaoDados++
    }

    // D-pad first: the menu's first button takes the focus whenever the home comes back.
    val focoMenu = remember { FocusRequester() }
    // Waits 120 ms after each versaoDados change so that the menu row is laid out; runCatching
    // swallows the exception requestFocus throws if the button is not attached yet.
    LaunchedEffect(versaoDados) {
        delay(120)
        runCatching { focoMenu.requestFocus() }
    }

    // Seeded from the cache so the rows match against something before the load finishes.
    var catalogoFilmes by remember { mutableStateOf(HomeCacheManager.filmes.orEmpty()) }
    var catalogoSeries by remember { mutableStateOf(HomeCacheManager.series.orEmpty()) }
    LaunchedEffect(Unit) {
        // Movies load before series, in order; the effect's own scope is passed for the parallel
        // category fetches, so they end when this effect is cancelled.
        catalogoFilmes = carregarCatalogoFilmes(HomeCacheManager.filmes, this)
        catalogoSeries = carregarCatalogoSeries(HomeCacheManager.series)
    }

    // Keyed on versaoDados so a return to the home rereads the progress, and on the catalogue so
    // the row is rebuilt once movies arrive.
    val filmesEmAndamento = remember(versaoDados, catalogoFilmes) { ProgressoManager.carregarFilmesEmAndamento(context) }
    val filmesContinuar = remember(filmesEmAndamento, catalogoFilmes) {
        // Each progress record is matched to a catalogue movie by id. When none matches, a Movie
        // is built from the record itself, so the row still shows a movie missing from the loaded
        // categories.
        filmesEmAndamento.map { andamento ->
            catalogoFilmes.firstOrNull { it.id == andamento.movieId }
                ?: Movie(andamento.movieId, andamento.name, andamento.posterUrl, andamento.streamUrl, "")
        }
    }
    // A state map, so entries written into it recompose the cards that read them; it survives
    // versaoDados changes.
    val duracoesFilmes = remember { mutableStateMapOf<String, Long>() }
    val episodiosEmAndamento = remember(versaoDados, catalogoSeries) { ProgressoManager.carregarEpisodiosEmAndamento(context) }
    val filmesRecentes = remember(versaoDados, catalogoFilmes) { RecentesManager.carregarFilmes(context) }
    val seriesRecentes = remember(versaoDados, catalogoSeries) { RecentesManager.carregarSeries(context) }
    // Favourites depend only on storage, so they are keyed on versaoDados alone.
    val canaisFavoritos = remember(versaoDados) { FavoritesManager.carregar(context) }
    val filmesFavoritos = remember(versaoDados) { ContentFavoritesManager.carregarFilmes(context) }
    val seriesFavoritas = remember(versaoDados) { ContentFavoritesManager.carregarSeries(context) }
    // Recomputed when the catalogue, the recents or the favourites change.
    val filmesRecomendados = remember(catalogoFilmes, filmesRecentes, filmesFavoritos) {
        RecomendacoesManager.recomendarFilmes(catalogoFilmes, filmesRecentes, filmesFavoritos)
    }
    val seriesRecomendadas = remember(catalogoSeries, seriesRecentes, seriesFavoritas) {
        RecomendacoesManager.recomendarSeries(catalogoSeries, seriesRecentes, seriesFavoritas)
    }

    // Order matters: the episode player wins over everything, then the movie player, the movie
    // details, the series details, live TV and the menu sections. Each returns before the home and
    // its dialogs are composed.
    episodioContinuar.value?.let { (seriesId, episodio) ->
        EpisodePlayerScreen(seriesId = seriesId, episode = episodio, episodios = emptyList(), onVoltar = voltarParaHome)
        return
    }
    filmeAssistindo.value?.let { filme ->
        MoviePlayerScreen(movie = filme, onBack = voltarParaHome, onNext = null)
        return
    }
    // onAssistir records the movie in recents, then sets filmeAssistindo, which the earlier check
    // turns into the player; backing out of it calls voltarParaHome, which lands on the home and
    // not on these details.
    filmeSelecionadoHome.value?.let { filme ->
        MovieDetailsScreen(
            movie = filme,
            onAssistir = {
                RecentesManager.adicionarFilme(context, filme)
                filmeAssistindo.value = filme
            },
            onVoltar = voltarParaHome
        )
        return
    }
    serieSelecionadaHome.value?.let { serie ->
        SeriesDetailsScreen(series = serie, onVoltar = voltarParaHome)
        return
    }
    if (abrirTvAoVivo.value) {
        // abrirFavoritosHome is set only from the favourite-channels row, so the TV button opens
        // live TV with abrirFavoritos false.
        LiveTvScreen(abrirFavoritos = abrirFavoritosHome.value, onVoltar = voltarParaHome)
        return
    }
    // Only these three strings lead anywhere; any other value leaves the home shown.
    when (telaMenu) {
        "filmes" -> { MovieScreen(onVoltar = voltarParaHome); return }
        "series" -> { SeriesScreen(onVoltar = voltarParaHome); return }
        "busca" -> { GlobalSearchScreen(onVoltar = voltarParaHome); return }
    }

    // key(tokenPinHome) throws away the dialog's typed PIN and error for each new request.
    // Confirming clears the action before running it, and the action records the authorised key.
    acaoPinHome.value?.let { acao ->
        key(tokenPinHome.intValue) {
            DialogoPinCategoriaFilmes(
                titulo = "Conteúdo protegido",
                onCancelar = { acaoPinHome.value = null },
                onConfirmado = {
                    acaoPinHome.value = null
                    acao()
                },
                verificar = { pin, erroPin, verificando, onConfirmado ->
                    dialogoPinHomeVerificar(context, pin, verificando, erroPin, onConfirmado)
                }
            )
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.horizontalGradient(listOf(Color(0xFF06101D), Color(0xFF0A1B2D), Color(0xFF102B45))))
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp)
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text("INÍCIO", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Only the first button carries focoMenu, which the effect above focuses.
                        item { BotaoMenuHome("TV AO VIVO", focoMenu) { abrirTvAoVivo.value = true } }
                        item { BotaoMenuHome("FILMES") { telaMenu = "filmes" } }
                        item { BotaoMenuHome("SÉRIES") { telaMenu = "series" } }
                        item { BotaoMenuHome("BUSCAR") { telaMenu = "busca" } }
                        item { BotaoMenuHome("CONFIGURAÇÕES") { mostrarConfiguracoes = true } }
                        item { BotaoMenuHome("CONTROLE DOS PAIS") { mostrarControlePais = true } }
                        item {
                            // The flag guards against a second download starting while one is
                            // being set up, and it also changes the label.
                            BotaoMenuHome(if (iniciandoDownloadDns.value) "INICIANDO..." else "BAIXAR DESBLOQUEADOR DNS") {
                                if (!iniciandoDownloadDns.value) {
                                    iniciandoDownloadDns.value = true
                                    scope.launch {
                                        context.iniciarDownloadDns(estadoInicialDns, mostrarDownloadDns, iniciandoDownloadDns)
                                    }
                                }
                            }
                        }
                        // SAIR goes straight to the confirmation dialog, without passing through
                        // the settings list.
                        item { BotaoMenuHome("SAIR") { acaoConfiguracao = AcaoConfiguracao.SAIR } }
                    }
                }
            }
            // Each row builds its item object with the shared state and calls it with the item
            // scope and index; linhaHome drops the row when its size is 0.
            linhaHome("CONTINUAR ASSISTINDO FILMES", filmesContinuar.size) { index ->
                ContinuarFilmeItem(
                    filmesContinuar, filmesEmAndamento, duracoesFilmes, modoCompacto, context, lifecycleOwner,
                    filmeAssistindo, filmeSelecionadoHome, acaoPinHome, chaveAutorizadaHome, tokenPinHome
                )(this, index)
            }
            // seriesRecentes is handed to the episode row alongside the progress records.
            linhaHome("CONTINUAR ASSISTINDO EPISÓDIOS", episodiosEmAndamento.size) { index ->
                ContinuarEpisodioItem(
                    episodiosEmAndamento, seriesRecentes, modoCompacto, lifecycleOwner, context,
                    episodioContinuar, acaoPinHome, chaveAutorizadaHome, tokenPinHome
                )(this, index)
            }
            linhaHome("FILMES RECENTES", filmesRecentes.size) { index ->
                RecentesFilmeItem(
                    filmesRecentes, modoCompacto, context, lifecycleOwner, filmeAssistindo,
                    filmeSelecionadoHome, acaoPinHome, chaveAutorizadaHome, tokenPinHome
                )(this, index)
            }
            linhaHome("SÉRIES RECENTES", seriesRecentes.size) { index ->
                HomeSeriesItem(
                    seriesRecentes, modoCompacto, lifecycleOwner, context, serieSelecionadaHome,
                    acaoPinHome, chaveAutorizadaHome, tokenPinHome
                )(this, index)
            }
            // This row calls Conteudo on the item object as a receiver, where other rows invoke
            // the object as a function.
            linhaHome("CANAIS FAVORITOS", canaisFavoritos.size) { index ->
                with(CanaisItem(canaisFavoritos, modoCompacto, abrirFavoritosHome, abrirTvAoVivo)) { Conteudo(index) }
            }
            linhaHome("FILMES FAVORITOS", filmesFavoritos.size) { index ->
                with(
                    FilmesItem(
                        filmesFavoritos, modoCompacto, lifecycleOwner, context, filmeAssistindo,
                        filmeSelecionadoHome, acaoPinHome, chaveAutorizadaHome, tokenPinHome
                    )
                ) { Conteudo(index) }
            }
            linhaHome("SÉRIES FAVORITAS", seriesFavoritas.size) { index ->
                HomeScreenFavoriteSeriesItem(
                    seriesFavoritas, modoCompacto, lifecycleOwner, context, serieSelecionadaHome,
                    acaoPinHome, chaveAutorizadaHome, tokenPinHome
                )(this, index)
            }
            linhaHome("FILMES RECOMENDADOS", filmesRecomendados.size) { index ->
                HomeScreenRecommendedMovieItem(
                    filmesRecomendados, modoCompacto, lifecycleOwner, context, filmeAssistindo,
                    filmeSelecionadoHome, acaoPinHome, chaveAutorizadaHome, tokenPinHome
                )(this, index)
            }
            linhaHome("SÉRIES RECOMENDADAS", seriesRecomendadas.size) { index ->
                HomeScreenRecommendedSeriesItem(
                    seriesRecomendadas, modoCompacto, lifecycleOwner, context, serieSelecionadaHome,
                    acaoPinHome, chaveAutorizadaHome, tokenPinHome
                )(this, index)
            }
        }
    }

    if (mostrarConfiguracoes) {
        AlertDialog(
            onDismissRequest = { mostrarConfiguracoes = false },
            title = { Text("Configurações") },
            text = {
                Column {
                    // One button for every AcaoConfiguracao, labelled with its titulo minus a
                    // trailing "?". Choosing one closes this list and opens the confirmation for
                    // that action.
                    AcaoConfiguracao.entries.forEach { acao ->
                        BotaoDns(acao.titulo.removeSuffix("?")) {
                            mostrarConfiguracoes = false
                            acaoConfiguracao = acao
                        }
                    }
                }
            },
            confirmButton = { BotaoDns("FECHAR") { mostrarConfiguracoes = false } }
        )
    }

    acaoConfiguracao?.let { acao ->
        AlertDialog(
            onDismissRequest = { acaoConfiguracao = null },
            title = { Text(acao.titulo) },
            text = { Text(acao.mensagem) },
            confirmButton = {
                BotaoDns("CONFIRMAR") {
                    acaoConfiguracao = null
                    // The action runs before versaoDados is bumped, so the rows reread storage
                    // that has already been cleared.
                    executarAcaoConfiguracao(context, acao, fazerLogout)
                    versaoDados++
                }
            },
            dismissButton = { BotaoDns("CANCELAR") { acaoConfiguracao = null } }
        )
    }

    if (mostrarControlePais) {
        AlertDialog(
            onDismissRequest = { mostrarControlePais = false },
            title = { Text("Controle dos pais") },
            text = {
                Column {
                    // The status is read while composing, so it reflects the state each time the
                    // dialog opens.
                    Text(if (ParentalControlManager.isEnabled(context)) "Controle ativado." else "Controle desativado.")
                    AcaoControlePais.entries.forEach { acao ->
                        BotaoDns(acao.titulo) {
                            mostrarControlePais = false
                            acaoControlePais = acao
                        }
                    }
                }
            },
            confirmButton = { BotaoDns("FECHAR") { mostrarControlePais = false } }
        )
    }

    acaoControlePais?.let { acao ->
        key(acao) {
            // key(acao) gives each action fresh PIN fields and a fresh error.
            DialogoControlePais(acao) { acaoControlePais = null }
        }
    }

    if (mostrarDownloadDns.value) {
        DnsDownloadDialog(estadoInicial = estadoInicialDns.value, onFechar = { mostrarDownloadDns.value = false })
    }
}

/**
 * Adds one titled horizontal row to the home list.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.linhaHome(
    titulo: String,
    quantidade: Int,
    conteudo: @Composable LazyItemScope.(Int) -> Unit
) {
    // Empty rows are left out, so the home shows only what the user has.
    if (quantidade == 0) return
    // The title is the lazy item key, so two rows with the same title would clash.
    item(key = titulo) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(titulo, color = Color(0xFF9CB4C8), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                items(quantidade) { index -> conteudo(index) }
            }
        }
    }
}

/**
 * LIMPAR_TUDO runs the three individual clears; channel favourites in FavoritesManager are not
 * touched by any of these actions.
 */
private fun executarAcaoConfiguracao(context: Context, acao: AcaoConfiguracao, fazerLogout: () -> Unit) {
    when (acao) {
        AcaoConfiguracao.LIMPAR_HISTORICO -> RecentesManager.limparTudo(context)
        AcaoConfiguracao.LIMPAR_FAVORITOS -> ContentFavoritesManager.limparTudo(context)
        AcaoConfiguracao.LIMPAR_PROGRESSO -> ProgressoManager.limparTudo(context)
        AcaoConfiguracao.LIMPAR_TUDO -> {
            RecentesManager.limparTudo(context)
            ContentFavoritesManager.limparTudo(context)
            ProgressoManager.limparTudo(context)
        }
        AcaoConfiguracao.SAIR -> fazerLogout()
    }
}

/**
 * CRIAR asks only for a new PIN, ALTERAR asks for both PINs, and ATIVAR and DESATIVAR ask only for
 * the current one, labelled "PIN".
 */
@Composable
private fun DialogoControlePais(acao: AcaoControlePais, onFechar: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pinAtual = remember { mutableStateOf("") }
    val pinNovo = remember { mutableStateOf("") }
    var erro by remember { mutableStateOf("") }
    var verificando by remember { mutableStateOf(false) }
    val pedeAtual = acao != AcaoControlePais.CRIAR
    val pedeNovo = acao == AcaoControlePais.CRIAR || acao == AcaoControlePais.ALTERAR

    AlertDialog(
        onDismissRequest = { if (!verificando) onFechar() },
        title = { Text(acao.titulo) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (pedeAtual) CampoPin(pinAtual, if (pedeNovo) "PIN atual" else "PIN")
                if (pedeNovo) CampoPin(pinNovo, "Novo PIN")
                if (erro.isNotBlank()) Text(erro, color = Color(0xFFD32F2F))
            }
        },
        confirmButton = {
            BotaoDns(
                if (verificando) "VERIFICANDO..." else "CONFIRMAR",
                enabled = !verificando && (!pedeAtual || pinAtual.value.length == 4) && (!pedeNovo || pinNovo.value.length == 4)
            ) {
                // verificando blocks dismissal and disables both buttons until the check returns.
                verificando = true
                scope.launch {
                    // The ParentalControlManager call runs on Dispatchers.IO and yields a Boolean
                    // for every action.
                    val ok = withContext(Dispatchers.IO) {
                        when (acao) {
                            AcaoControlePais.CRIAR -> ParentalControlManager.createPin(context, pinNovo.value)
                            AcaoControlePais.ALTERAR -> ParentalControlManager.changePin(context, pinAtual.value, pinNovo.value)
                            AcaoControlePais.ATIVAR -> ParentalControlManager.setEnabled(context, true, pinAtual.value)
                            AcaoControlePais.DESATIVAR -> ParentalControlManager.setEnabled(context, false, pinAtual.value)
                        }
                    }
                    verificando = false
                    // Both fields are cleared whether the check succeeds or fails, so a retry
                    // needs the PIN typed again.
                    pinAtual.value = ""
                    pinNovo.value = ""
                    if (ok) {
                        onFechar()
                    } else {
                        // A failed CRIAR is reported as an existing PIN; every other failure is
                        // reported as a wrong PIN.
                        erro = if (acao == AcaoControlePais.CRIAR) "Já existe um PIN cadastrado." else "PIN incorreto. Tente novamente."
                    }
                }
            }
        },
        dismissButton = { BotaoDns("CANCELAR", enabled = !verificando) { onFechar() } }
    )
}

@Composable
private fun CampoPin(valor: MutableState<String>, rotulo: String) {
    // An edit is accepted only if the result is at most 4 characters, all digits; pasting "12a4"
    // or typing a fifth digit leaves the value unchanged.
    OutlinedTextField(
        value = valor.value,
        onValueChange = { entrada ->
            if (entrada.length <= 4 && entrada.all { it in '0'..'9' }) valor.value = entrada
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(rotulo) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
    )
}

@Composable
private fun BotaoMenuHome(texto: String, focusRequester: FocusRequester? = null, onClick: () -> Unit) {
    // The focus requester is attached only when one is given.
    CartaoFoco(
        onClick = onClick,
        modifier = Modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
    ) {
        Text(texto, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp))
    }
}

/** The focusable card of the new rows, menus and lists: a blue border and a lighter fill while focused. */
@Composable
internal fun CartaoFoco(onClick: () -> Unit, modifier: Modifier = Modifier, canto: Dp = 14.dp, content: @Composable () -> Unit) {
    // focado is updated by onFocusChanged and drives the border (3 dp blue or 1 dp) and the fill.
    var focado by remember { mutableStateOf(false) }
    Surface(
        onClick = onClick,
        modifier = modifier
            .onFocusChanged { focado = it.isFocused }
            .border(if (focado) 3.dp else 1.dp, if (focado) Color(0xFF2CB8FF) else Color(0x333D6682), RoundedCornerShape(canto)),
        shape = RoundedCornerShape(canto),
        color = if (focado) Color(0xFF154B6C) else Color(0xFF10263A),
        content = content
    )
}

/** One card for every home row: poster, type label, optional progress bar and title. */
@Composable
internal fun CardContinuarAssistindo(
    titulo: String,
    imageUrl: String,
    tipo: String,
    modoCompacto: Boolean,
    progresso: Float = 0f,
    onClick: () -> Unit
) {
    CartaoFoco(
        onClick = onClick,
        modifier = Modifier
            .width(if (modoCompacto) 110.dp else 140.dp)
    ) {
        Column {
            // A 0.68 aspect ratio makes a portrait poster, with the type label drawn over its
            // top-left corner.
            Box(modifier = Modifier.fillMaxWidth().aspectRatio(0.68f).background(Color(0xFF0A1827))) {
                Image(
                    painter = rememberAsyncImagePainter(imageUrl),
                    contentDescription = titulo,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
                Text(
                    tipo,
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(8.dp).background(Color(0xCC0288D1), RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
            // At 0 the bar is left out entirely, so rows without progress show no empty track.
            if (progresso > 0f) {
                LinearProgressIndicator(progress = { progresso }, modifier = Modifier.fillMaxWidth().height(4.dp), color = Color(0xFF29B6F6))
            }
            Text(
                titulo,
                color = Color.White,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(10.dp)
            )
        }
    }
}

@Composable
internal fun CardCanalFavoritoHome(canal: Channel, compacto: Boolean, onClick: () -> Unit) {
    CartaoFoco(
        onClick = onClick,
        modifier = Modifier
            .width(if (compacto) 150.dp else 200.dp)
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = rememberAsyncImagePainter(canal.logoUrl),
                contentDescription = canal.name,
                modifier = Modifier.width(48.dp).aspectRatio(1f)
            )
            Text(
                canal.name,
                color = Color.White,
                fontSize = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 10.dp)
            )
        }
    }
}

/** Turns the catalogue's duration text ("01:45:30", "105:00", "105 min") into milliseconds; 0 when unknown. */
internal fun duracaoFilmeParaMs(duration: String): Long {
    // Every part keeps only its digits, and any part with none returns 0 from the whole function.
    // For example, "01:45:30" gives (1*60+45)*60+30 = 6330 s = 6,330,000 ms, "105:00" and "105
    // min" both give 6,300,000 ms, and "" gives 0.
    val partes = duration.trim().split(":").map { parte -> parte.trim().filter { it.isDigit() }.toLongOrNull() ?: return 0L }
    // One part is read as minutes and two as minutes:seconds; four or more give 0.
    return when (partes.size) {
        3 -> ((partes[0] * 60 + partes[1]) * 60 + partes[2]) * 1000L
        2 -> (partes[0] * 60 + partes[1]) * 1000L
        1 -> partes[0] * 60_000L
        else -> 0L
    }
}

/**
 * Opens at once, or parks the opening behind the home PIN dialog when the content is adult and
 * parental control is on. An item authorised once opens again without asking.
 */
private fun abrirProtegidoHome(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    acaoPinHome: MutableState<(() -> Unit)?>,
    chaveAutorizadaHome: MutableState<String?>,
    tokenPinHome: MutableIntState,
    tipo: CategoriasHistoricoManager.Tipo,
    id: String,
    categoriaId: String?,
    nomes: Array<String>,
    abrir: () -> Unit
) {
    // Picks that arrive while the lifecycle is below STARTED are ignored.
    if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
    // The key combines type and id, for example "SERIES:7".
    val chave = "${tipo.name}:$id"
    // A null categoriaId falls back to the category of the content found by obterConteudo; if that
    // lookup gives null too, only the names are passed.
    val adulto = CategoriasHistoricoManager.classificar(
        tipo,
        categoriaId ?: CategoriasHistoricoManager.obterConteudo(tipo, id)?.categoryId,
        *nomes
    ) == CategoriasHistoricoManager.Classificacao.ADULTO
    // All three conditions must hold for a PIN. Reopening the item authorised last skips it, but
    // opening any other protected item first replaces the key.
    if (adulto && ParentalControlManager.isEnabled(context) && chaveAutorizadaHome.value != chave) {
        // The parked action stores the key before opening, so the authorisation sticks only once
        // the PIN is confirmed.
        acaoPinHome.value = {
            chaveAutorizadaHome.value = chave
            abrir()
        }
        // The increment happens after the action is set, so the keyed dialog is recreated for this
        // request.
        tokenPinHome.intValue++
    } else {
        abrir()
    }
}

/** reproduzir = true plays the movie (continue watching, recents); false shows its details. */
internal fun abrirFilmeHome(
    context: Context,
    filmeAssistindo: MutableState<Movie?>,
    filmeSelecionadoHome: MutableState<Movie?>,
    lifecycleOwner: LifecycleOwner,
    acaoPinHome: MutableState<(() -> Unit)?>,
    chaveAutorizadaHome: MutableState<String?>,
    tokenPinHome: MutableIntState,
    filme: Movie,
    reproduzir: Boolean = false
) {
    // A blank categoryId becomes null so that the stored-content lookup is tried instead.
    abrirProtegidoHome(
        context, lifecycleOwner, acaoPinHome, chaveAutorizadaHome, tokenPinHome,
        CategoriasHistoricoManager.Tipo.FILMES, filme.id, filme.categoryId.ifBlank { null }, arrayOf(filme.name, filme.genre)
    ) {
        if (reproduzir) filmeAssistindo.value = filme else filmeSelecionadoHome.value = filme
    }
}

internal fun abrirSerieHome(
    context: Context,
    serieSelecionadaHome: MutableState<Series?>,
    lifecycleOwner: LifecycleOwner,
    acaoPinHome: MutableState<(() -> Unit)?>,
    chaveAutorizadaHome: MutableState<String?>,
    tokenPinHome: MutableIntState,
    serie: Series
) {
    abrirProtegidoHome(
        context, lifecycleOwner, acaoPinHome, chaveAutorizadaHome, tokenPinHome,
        CategoriasHistoricoManager.Tipo.SERIES, serie.id, serie.categoryId.ifBlank { null }, arrayOf(serie.name, serie.genre)
    ) {
        serieSelecionadaHome.value = serie
    }
}

internal fun abrirEpisodioHome(
    context: Context,
    episodioContinuar: MutableState<Pair<String, Episode>?>,
    lifecycleOwner: LifecycleOwner,
    acaoPinHome: MutableState<(() -> Unit)?>,
    chaveAutorizadaHome: MutableState<String?>,
    tokenPinHome: MutableIntState,
    seriesId: String,
    episodio: Episode
) {
    // This uses the same "SERIES:<id>" key as abrirSerieHome, so authorising either the series or
    // one of its episodes covers both; the classification sees only the episode title and the
    // series' looked-up category.
    abrirProtegidoHome(
        context, lifecycleOwner, acaoPinHome, chaveAutorizadaHome, tokenPinHome,
        CategoriasHistoricoManager.Tipo.SERIES, seriesId, null, arrayOf(episodio.title)
    ) {
        episodioContinuar.value = seriesId to episodio
    }
}
