/*
 * Builds the live TV screen: a category column, a searchable channel column and a preview pane
 * that all share one ExoPlayer, plus a fullscreen mode for the previewed channel. All state lives
 * in remembered holders inside LiveTvScreen and is passed by reference to the top-level helpers
 * and to the item and key-listener classes, so every piece reads and writes the same values.
 * Opening a category goes through abrirCategoria, which may park the request behind the PIN dialog
 * via solicitarAutorizacao, then cancels the previous load and tags the new one with a version
 * number. Preview changes go through definirPreview, which resets reconnection state;
 * tentarReconectar retries the stream with a growing delay until a generation bump or the attempt
 * cap stops it. Focus moves are requested by incrementing counters that LaunchedEffects watch.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import com.privevia.player.data.CategoriasHistoricoManager
import com.privevia.player.data.FavoritesManager
import com.privevia.player.data.IptvApiService
import com.privevia.player.data.LoginData
import com.privevia.player.data.ParentalControlManager
import com.privevia.player.domain.Category
import com.privevia.player.domain.Channel
import com.privevia.player.domain.EpgProgram
import java.io.IOException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Sentinel category id. The screen puts it in front of the server's categories, and abrirCategoria
 * loads the saved favourites for it instead of querying the server.
 */
internal const val CATEGORIA_FAVORITOS = "__favoritos__"
/**
 * Cap on stream retries. With the delay of 1000 ms times the attempt number, the waits are 1, 2,
 * 3, 4 and 5 s, 15 s in all, before the preview gives up.
 */
private const val MAX_TENTATIVAS_TV = 5

/**
 * canalInicial opens that channel's category and previews it; otherwise abrirFavoritos opens the
 * favourites; otherwise focus goes to the category column. desbloqueada seeds the unlock state.
 */
@Composable
fun LiveTvScreen(abrirFavoritos: Boolean, onVoltar: () -> Unit, canalInicial: Channel? = null, desbloqueada: Boolean = false) {
    val context = LocalContext.current
    val activity = encontrarActivityFilmes(context)
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    val categorias = remember { mutableStateOf<List<Category>>(emptyList()) }
    // Unlocked from the start when the caller's own PIN already let this channel through.
    val tvDesbloqueada = remember { mutableStateOf(desbloqueada) }
    // An empty string means no category has been opened yet.
    val categoriaSelecionada = remember { mutableStateOf("") }
    val carregandoCanais = remember { mutableStateOf(false) }
    val canais = remember { mutableStateOf<List<Channel>>(emptyList()) }
    val erro = remember { mutableStateOf("") }
    val avisoCatalogo = remember { mutableStateOf("") }
    val canalFocoAlvoId = remember { mutableStateOf<String?>(null) }
    val canalPreview = remember { mutableStateOf<Channel?>(null) }
    // Holds "categorias" or "canais"; the helpers set it when they move focus between the two
    // columns.
    val colunaFocoDesejada = remember { mutableStateOf("categorias") }
    // Focus requests are counters. Only a change matters, and the watching effects skip the
    // starting value 0.
    val solicitarFocoCanal = remember { mutableIntStateOf(0) }
    val solicitarFocoCategoria = remember { mutableIntStateOf(0) }
    val cargaCanaisJob = remember { mutableStateOf<Job?>(null) }
    // Each channel load takes the next number; a load that finishes after a newer one has started
    // throws its result away.
    val versaoCarga = remember { mutableIntStateOf(0) }
    val cargaInicialJob = remember { mutableStateOf<Job?>(null) }
    val ultimaCategoriaSolicitada = remember { mutableStateOf("") }
    val categoriaFocoAlvoId = remember { mutableStateOf<String?>(null) }
    val carregandoCategorias = remember { mutableStateOf(true) }
    // Union of every channel list loaded in this screen, deduplicated by id.
    val cacheTodosCanais = remember { mutableStateOf<List<Channel>?>(null) }
    // At most four server channel queries run at once. This matters when favourites fan out to one
    // query per category.
    val limiteConsultas = remember { Semaphore(4) }
    // Cache entry keyed by server and user joined with "|". Categories are fetched only while its
    // list is empty.
    val cacheCatalogo = remember { CacheCatalogoTvSessao.obter("${LoginData.servidor}|${LoginData.usuario}") }
    val appEmSegundoPlano = remember { mutableStateOf(false) }
    val busca = remember { mutableStateOf("") }
    // Bumped by cancelarReconexaoPendente. A scheduled retry compares it with the value it
    // captured and gives up if they differ.
    val geracaoReconexao = remember { mutableLongStateOf(0L) }
    val tarefaReconexao = remember { mutableStateOf<Job?>(null) }
    val reconexaoAgendada = remember { mutableStateOf(false) }
    val reconectando = remember { mutableStateOf(false) }
    val tentativaReconexao = remember { mutableIntStateOf(0) }
    val inicioBuffering = remember { mutableLongStateOf(0L) }
    // A non-null action shows the PIN dialog and runs once the PIN is confirmed; tokenPin changes
    // for each newly parked action.
    val acaoPendentePin = remember { mutableStateOf<(() -> Unit)?>(null) }
    val tokenPin = remember { mutableIntStateOf(0) }
    // -1 while the lists show; the channel's position in the filtered list while fullscreen.
    val indicePlayer = remember { mutableStateOf(-1) }
    val diagnosticoCanal = remember { mutableStateOf("") }
    var epg by remember { mutableStateOf<List<EpgProgram>>(emptyList()) }
    val focoCategoriaAlvo = remember { FocusRequester() }
    val focoCanalAlvo = remember { FocusRequester() }

    // Recomputed only when the list or the query changes. Matching ignores case, so "news" matches
    // "CNN NEWS", and an empty query matches every channel.
    val canaisFiltrados = remember(canais.value, busca.value) {
        canais.value.filter { it.name.contains(busca.value, ignoreCase = true) }
    }

    // Rebuilt on each recomposition, so it passes the current canaisFiltrados to abrirCategoria.
    val abrirCategoriaId: (String) -> Unit = { categoriaId ->
        abrirCategoria(
            context = context, categorias = categorias, tvDesbloqueada = tvDesbloqueada, categoriaSelecionada = categoriaSelecionada,
            carregandoCanais = carregandoCanais, canais = canais, erro = erro, avisoCatalogo = avisoCatalogo,
            canaisFiltrados = canaisFiltrados, canalFocoAlvoId = canalFocoAlvoId, canalPreview = canalPreview,
            colunaFocoDesejada = colunaFocoDesejada, solicitarFocoCanal = solicitarFocoCanal, cargaCanaisJob = cargaCanaisJob,
            scope = scope, versaoCarga = versaoCarga, cargaInicialJob = cargaInicialJob,
            ultimaCategoriaSolicitada = ultimaCategoriaSolicitada, categoriaFocoAlvoId = categoriaFocoAlvoId,
            carregandoCategorias = carregandoCategorias, cacheTodosCanais = cacheTodosCanais, limiteConsultas = limiteConsultas,
            cacheCatalogo = cacheCatalogo, appEmSegundoPlano = appEmSegundoPlano, busca = busca, geracaoReconexao = geracaoReconexao,
            tarefaReconexao = tarefaReconexao, reconexaoAgendada = reconexaoAgendada, reconectando = reconectando,
            tentativaReconexao = tentativaReconexao, inicioBuffering = inicioBuffering, acaoPendentePin = acaoPendentePin,
            tokenPin = tokenPin, categoriaId = categoriaId
        )
    }

    // Runs once per entry into the screen; the job is kept in cargaInicialJob.
    LaunchedEffect(Unit) {
        cargaInicialJob.value = launch {
            try {
                if (cacheCatalogo.categorias.isEmpty()) cacheCatalogo.categorias = IptvApiService.carregarCategorias()
                categorias.value = listOf(Category(CATEGORIA_FAVORITOS, "FAVORITOS")) + cacheCatalogo.categorias
            } catch (e: CancellationException) {
                // Rethrown so that leaving the screen stops the load instead of showing an error
                // message.
                throw e
            } catch (e: Exception) {
                erro.value = descreverFalhaCatalogoTv(e)
            } finally {
                // Clears the spinner on success, failure and cancellation alike.
                carregandoCategorias.value = false
            }
            categoriaFocoAlvoId.value = categorias.value.firstOrNull()?.id
            when {
                // The category opens first and the preview is set afterwards. definirPreview still
                // checks the block, so an adult channel is previewed only when desbloqueada is
                // true.
                canalInicial != null -> {
                    abrirCategoriaId(canalInicial.category)
                    definirPreview(
                        context, appEmSegundoPlano, tvDesbloqueada, canalPreview, geracaoReconexao, tarefaReconexao,
                        reconexaoAgendada, reconectando, tentativaReconexao, inicioBuffering, canalInicial
                    )
                }
                abrirFavoritos -> abrirCategoriaId(CATEGORIA_FAVORITOS)
                else -> solicitarFocoCategoria.intValue++
            }
        }
    }

    // One player for the screen's lifetime, shared by the preview pane and the fullscreen view.
    val exoPlayer = remember { ExoPlayer.Builder(context).build() }
    // The returned LiveTvPlayerDisposable is this effect's dispose result and is given the same
    // player, listener and reconnection state.
    DisposableEffect(exoPlayer) {
        val listener = LiveTvPlayerListener(
            geracaoReconexao, tarefaReconexao, reconexaoAgendada, reconectando, tentativaReconexao, inicioBuffering,
            diagnosticoCanal, context, scope, canalPreview, appEmSegundoPlano, tvDesbloqueada, exoPlayer
        )
        exoPlayer.addListener(listener)
        LiveTvPlayerDisposable(exoPlayer, listener, geracaoReconexao, tarefaReconexao, reconexaoAgendada, reconectando)
    }

    // In the background the preview stops, the adult unlock ends and a pending PIN is dropped.
    DisposableEffect(lifecycleOwner) {
        // Reacts to stop and start only.
        val observer = LifecycleEventObserver { _, evento ->
            when (evento) {
                Lifecycle.Event.ON_STOP -> {
                    appEmSegundoPlano.value = true
                    // Clearing the unlock means an adult channel asks for the PIN again after the
                    // app returns.
                    tvDesbloqueada.value = false
                    acaoPendentePin.value = null
                }
                Lifecycle.Event.ON_START -> appEmSegundoPlano.value = false
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The returned object is the effect's dispose result and receives the owner, the observer
        // and the channel load job.
        CargaCanaisDisposable(lifecycleOwner, observer, cargaCanaisJob)
    }

    // Keyed on the preview channel and the background flag. A change restarts the effect and
    // cancels an EPG fetch that is still running.
    LaunchedEffect(canalPreview.value, appEmSegundoPlano.value) {
        val canal = canalPreview.value
        diagnosticoCanal.value = ""
        // With no channel, or in the background, the stream is stopped and its item cleared, and
        // the guide is emptied.
        if (canal == null || appEmSegundoPlano.value) {
            exoPlayer.stop()
            exoPlayer.clearMediaItems()
            epg = emptyList()
        } else {
            exoPlayer.setMediaItem(MediaItem.fromUri(canal.streamUrl))
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true
            // A guide failure just shows no programmes; cancellation still propagates.
            epg = try { IptvApiService.carregarEpg(canal.id) } catch (e: CancellationException) { throw e } catch (_: Exception) { emptyList() }
        }
    }

    // The 120 ms delay gives the lazy list time to compose the target item with its focus
    // requester attached; runCatching swallows the failure if it still is not attached.
    LaunchedEffect(solicitarFocoCanal.intValue) {
        if (solicitarFocoCanal.intValue == 0) return@LaunchedEffect
        delay(120)
        runCatching { focoCanalAlvo.requestFocus() }
    }
    // Same pattern for the category column, driven by its own counter.
    LaunchedEffect(solicitarFocoCategoria.intValue) {
        if (solicitarFocoCategoria.intValue == 0) return@LaunchedEffect
        delay(120)
        runCatching { focoCategoriaAlvo.requestFocus() }
    }

    // key on tokenPin gives each parked request a fresh dialog, so text typed for an earlier
    // request does not carry over.
    acaoPendentePin.value?.let { acao ->
        key(tokenPin.intValue) {
            // On confirm, the pending action is cleared and TV is unlocked before the action runs,
            // so the action sees tvDesbloqueada as true.
            DialogoPinCategoriaFilmes(
                titulo = "Conteúdo protegido",
                onCancelar = { acaoPendentePin.value = null },
                onConfirmado = {
                    acaoPendentePin.value = null
                    tvDesbloqueada.value = true
                    acao()
                },
                verificar = { pin, erroPin, verificando, onConfirmado ->
                    DialogoPinVerificador(onConfirmado, context, pin, erroPin, verificando)()
                }
            )
        }
    }

    // Fullscreen needs both a non-negative index and a preview channel. The early return skips the
    // lists and this screen's back handler, so TelaCheiaTv's own back handler applies.
    val canalTelaCheia = canalPreview.value
    if (indicePlayer.value >= 0 && canalTelaCheia != null) {
        TelaCheiaTv(exoPlayer, canalTelaCheia, epg) {
            // Leaving fullscreen restores the list view and asks for focus back on the channel
            // column.
            indicePlayer.value = -1
            solicitarFocoCanal.intValue++
        }
        return
    }

    // Registered only in list mode, because fullscreen returns before reaching this line.
    BackHandler(onBack = onVoltar)

    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.horizontalGradient(listOf(Color(0xFF06101D), Color(0xFF0A1B2D), Color(0xFF102B45))))
            .padding(20.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Column weights 0.8, 1 and 1.2 give the category, channel and preview columns roughly
        // 27%, 33% and 40% of the width.
        Column(modifier = Modifier.weight(0.8f).fillMaxHeight()) {
            Text("TV AO VIVO", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
            if (carregandoCategorias.value) CircularProgressIndicator()
            // Key events on the category list are previewed by DirecaoDireitaKeyListener, which
            // receives the channel list and the channel focus state.
            LazyColumn(
                modifier = Modifier.onPreviewKeyEvent(
                    DirecaoDireitaKeyListener(canaisFiltrados, carregandoCanais, canalFocoAlvoId, canalPreview, colunaFocoDesejada, solicitarFocoCanal)
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Category ids are the item keys; Compose requires lazy list keys to be unique.
                items(categorias.value.size, key = { categorias.value[it].id }) { index ->
                    LiveTvCategoryItem(
                        categorias.value, focoCategoriaAlvo, context, canaisFiltrados, scope, limiteConsultas, cacheCatalogo,
                        categoriaSelecionada, categoriaFocoAlvoId, categorias, tvDesbloqueada, carregandoCanais, canais, erro,
                        avisoCatalogo, canalFocoAlvoId, canalPreview, colunaFocoDesejada, solicitarFocoCanal, cargaCanaisJob,
                        versaoCarga, cargaInicialJob, ultimaCategoriaSolicitada, carregandoCategorias, cacheTodosCanais,
                        appEmSegundoPlano, busca, geracaoReconexao, tarefaReconexao, reconexaoAgendada, reconectando,
                        tentativaReconexao, inicioBuffering, acaoPendentePin, tokenPin
                    )(this, index)
                }
            }
        }
        Column(modifier = Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Typing only filters through canaisFiltrados; abrirCategoria clears the query
            // whenever a category opens.
            OutlinedTextField(
                value = busca.value,
                onValueChange = { busca.value = it },
                label = { Text("Buscar canal") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            if (carregandoCanais.value) CircularProgressIndicator()
            if (erro.value.isNotBlank()) Text(erro.value, color = Color(0xFFFFB4AB), fontSize = 14.sp)
            if (avisoCatalogo.value.isNotBlank()) Text(avisoCatalogo.value, color = Color(0xFFFFD54F), fontSize = 13.sp)
            // Key events on the channel list are previewed by TecladoCategoriaEsquerda, which
            // receives the category focus state.
            LazyColumn(
                modifier = Modifier.onPreviewKeyEvent(
                    TecladoCategoriaEsquerda(categoriaSelecionada, categorias, categoriaFocoAlvoId, colunaFocoDesejada, solicitarFocoCategoria)
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Channel ids are the item keys, so the filtered list must not hold two channels
                // with the same id.
                items(canaisFiltrados.size, key = { canaisFiltrados[it].id }) { index ->
                    LiveTvChannelItem(
                        canaisFiltrados, focoCanalAlvo, context, canaisFiltrados, canalPreview, canalFocoAlvoId, tvDesbloqueada,
                        indicePlayer, appEmSegundoPlano, geracaoReconexao, tarefaReconexao, reconexaoAgendada, reconectando,
                        tentativaReconexao, inicioBuffering, acaoPendentePin, tokenPin, cacheTodosCanais, categoriaSelecionada,
                        canais, erro
                    )(this, index)
                }
            }
        }
        Column(modifier = Modifier.weight(1.2f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black), contentAlignment = Alignment.Center) {
                // The preview always uses the AJUSTAR format; only fullscreen reads the saved
                // format.
                if (canalPreview.value != null) VideoPlayer(exoPlayer, FormatoTelaTv.AJUSTAR.titulo)
                if (reconectando.value) Text("Reconectando...", color = Color.White)
            }
            Text(canalPreview.value?.name ?: "Selecione um canal", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            if (diagnosticoCanal.value.isNotBlank()) Text(diagnosticoCanal.value, color = Color(0xFFFFB4AB), fontSize = 13.sp)
            // Shows the first two guide entries under the player.
            ProgramacaoTv(epg)
        }
    }
}

@Composable
private fun ProgramacaoTv(epg: List<EpgProgram>) {
    // Formatter remembered once and using the device locale; it is only ever used on the main
    // thread here.
    val formato = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    // The first entry is labelled AGORA and the second A SEGUIR. inicio is multiplied by 1000
    // because Date expects milliseconds.
    epg.take(2).forEachIndexed { indice, programa ->
        Text(
            "${if (indice == 0) "AGORA" else "A SEGUIR"} ${formato.format(Date(programa.inicio * 1000))} • ${programa.titulo}",
            color = Color(0xFF9CB4C8),
            fontSize = 14.sp
        )
    }
}

/** Fullscreen channel: Up cycles the remembered screen format, OK or a tap shows the info overlay. */
@Composable
private fun TelaCheiaTv(exoPlayer: ExoPlayer, canal: Channel, epg: List<EpgProgram>, onVoltar: () -> Unit) {
    val context = LocalContext.current
    val activity = encontrarActivityFilmes(context)
    // The chosen screen format is stored in this private preferences file.
    val preferenciasPlayer = remember { context.getSharedPreferences("player_tv_preferencias", Context.MODE_PRIVATE) }
    val formatoTela = remember {
        // A missing or unknown saved title falls back to AJUSTAR.
        mutableStateOf(FormatoTelaTv.entries.firstOrNull { it.titulo == preferenciasPlayer.getString("formato_tela_padrao", null) } ?: FormatoTelaTv.AJUSTAR)
    }
    val mostrarInformacoes = remember { mutableStateOf(true) }
    val ultimoOkMs = remember { mutableLongStateOf(0L) }
    // The key and tap handlers bump this counter to restart the auto-hide timer while the overlay
    // is already showing.
    val cicloInformacoes = remember { mutableIntStateOf(0) }
    val foco = remember { FocusRequester() }

    // Fullscreen mode starts when this view appears; the returned ActivityDisposable runs when it
    // leaves.
    DisposableEffect(Unit) {
        ocuparTela(activity)
        ActivityDisposable(activity)
    }
    // Hides the overlay 5000 ms after it is shown. Because the counter is a key, each bump
    // restarts the wait.
    LaunchedEffect(cicloInformacoes.intValue, mostrarInformacoes.value) {
        if (!mostrarInformacoes.value) return@LaunchedEffect
        delay(5000)
        mostrarInformacoes.value = false
    }
    // Focus is needed so that the Box receives key events through onKeyEvent.
    LaunchedEffect(Unit) { runCatching { foco.requestFocus() } }
    BackHandler(onBack = onVoltar)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(foco)
            .onKeyEvent(playerTelaCheiaKeyHandler(preferenciasPlayer, onVoltar, formatoTela, mostrarInformacoes, ultimoOkMs, cicloInformacoes))
            .pointerInput(Unit, tapMostrarInformacoesHandler(mostrarInformacoes, cicloInformacoes))
            .focusable(),
        contentAlignment = Alignment.Center
    ) {
        // Fullscreen uses the saved format, which the key handler cycles.
        VideoPlayer(exoPlayer, formatoTela.value.titulo)
        if (mostrarInformacoes.value) {
            Surface(
                modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(20.dp),
                shape = RoundedCornerShape(16.dp),
                color = Color(0xCC0A1827)
            ) {
                Column(modifier = Modifier.padding(18.dp)) {
                    Text(canal.name, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text("Formato: ${formatoTela.value.titulo} (↑ muda)", color = Color(0xFF29B6F6), fontSize = 14.sp)
                    ProgramacaoTv(epg)
                }
            }
        }
    }
}

/**
 * Filled dot for the open category, arrow for the others.
 */
@Composable
internal fun CategoriaTvItem(nome: String, selecionada: Boolean, focusRequester: FocusRequester?, onFoco: () -> Unit, onSelecionar: () -> Unit) =
    CategoriaFilmeItem(nome, if (selecionada) "●" else "›", focusRequester, onFoco, onSelecionar)

@Composable
internal fun CanalTvItem(
    canal: Channel,
    selecionado: Boolean,
    focusRequester: FocusRequester?,
    onFoco: () -> Unit,
    onAbrir: () -> Unit,
    onFavoritoAlterado: (Channel, Boolean) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read from FavoritesManager once per channel id; the key listener receives this holder to
    // update it.
    val favorito = remember(canal.id) { mutableStateOf(FavoritesManager.isFavorito(context, canal.id)) }
    val okPressionado = remember { mutableStateOf(false) }
    val pressaoLongaExecutada = remember { mutableStateOf(false) }
    val tarefaPressaoLonga = remember { mutableStateOf<Job?>(null) }
    // OK handling, including the long-press job and its flags, is delegated to
    // CanalTvItemKeyListener.
    CategoriaFilmeItem(
        texto = (if (favorito.value) "★ " else "") + canal.name,
        icone = if (selecionado) "▶" else "•",
        focusRequester = focusRequester,
        onFoco = onFoco,
        onClick = onAbrir,
        modifier = Modifier.onPreviewKeyEvent(
            CanalTvItemKeyListener(scope, onAbrir, okPressionado, pressaoLongaExecutada, tarefaPressaoLonga, context, canal, onFavoritoAlterado, favorito)
        )
    )
}

/** Opens a live category: the PIN first for adult ones, then its channels or the favourites. */
internal fun abrirCategoria(
    context: Context,
    categorias: MutableState<List<Category>>,
    tvDesbloqueada: MutableState<Boolean>,
    categoriaSelecionada: MutableState<String>,
    carregandoCanais: MutableState<Boolean>,
    canais: MutableState<List<Channel>>,
    erro: MutableState<String>,
    avisoCatalogo: MutableState<String>,
    canaisFiltrados: List<Channel>,
    canalFocoAlvoId: MutableState<String?>,
    canalPreview: MutableState<Channel?>,
    colunaFocoDesejada: MutableState<String>,
    solicitarFocoCanal: MutableIntState,
    cargaCanaisJob: MutableState<Job?>,
    scope: CoroutineScope,
    versaoCarga: MutableIntState,
    cargaInicialJob: MutableState<Job?>,
    ultimaCategoriaSolicitada: MutableState<String>,
    categoriaFocoAlvoId: MutableState<String?>,
    carregandoCategorias: MutableState<Boolean>,
    cacheTodosCanais: MutableState<List<Channel>?>,
    limiteConsultas: Semaphore,
    cacheCatalogo: CacheCatalogoTv,
    appEmSegundoPlano: MutableState<Boolean>,
    busca: MutableState<String>,
    geracaoReconexao: MutableLongState,
    tarefaReconexao: MutableState<Job?>,
    reconexaoAgendada: MutableState<Boolean>,
    reconectando: MutableState<Boolean>,
    tentativaReconexao: MutableIntState,
    inicioBuffering: MutableLongState,
    acaoPendentePin: MutableState<(() -> Unit)?>,
    tokenPin: MutableIntState,
    categoriaId: String
) {
    // Null when the id is not among the loaded categories.
    val nome = categorias.value.firstOrNull { it.id == categoriaId }?.name
    // The block applies only while TV is locked, parental control is on and the category name
    // counts as adult content.
    val bloqueada = !tvDesbloqueada.value && ParentalControlManager.isEnabled(context) && ParentalControlManager.isAdultContent(nome)
    // All opening work sits inside the callback, so a blocked category changes nothing until the
    // PIN is confirmed.
    solicitarAutorizacao(appEmSegundoPlano, acaoPendentePin, tokenPin, bloqueada) {
        ultimaCategoriaSolicitada.value = categoriaId
        categoriaSelecionada.value = categoriaId
        categoriaFocoAlvoId.value = categoriaId
        busca.value = ""
        erro.value = ""
        avisoCatalogo.value = ""
        // The old load is cancelled and the version bumped, so a load that is not cancelled in
        // time still fails the version check.
        cargaCanaisJob.value?.cancel()
        val versao = ++versaoCarga.intValue
        carregandoCanais.value = true
        cargaCanaisJob.value = scope.launch {
            val lista = try {
                if (categoriaId == CATEGORIA_FAVORITOS) {
                    // Favourites are refreshed from their categories; a channel whose category failed keeps its saved data.
                    val favoritos = FavoritesManager.carregar(context)
                    // Waits for every category load. Each distinct category is loaded once, so
                    // favourites in categories 5, 5 and 9 cause two loads.
                    val atualizados = coroutineScope {
                        favoritos.map { it.category }.distinct().map { id ->
                            async { CarregamentoCanaisFavoritos(Category(id, ""), limiteConsultas, cacheCatalogo, avisoCatalogo).carregar() }
                        }.awaitAll().flatten()
                    }
                    // With no favourites the result is an empty list, shown with this message.
                    if (favoritos.isEmpty()) erro.value = "Nenhum canal favorito."
                    // Keeps the saved order of favourites and replaces each one with its refreshed
                    // copy when it was found.
                    favoritos.map { favorito -> atualizados.firstOrNull { it.id == favorito.id } ?: favorito }
                } else {
                    consultarCanaisTv(limiteConsultas, cacheCatalogo, avisoCatalogo, categoriaId)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                erro.value = descreverFalhaCatalogoTv(e)
                emptyList()
            }
            // A newer request replaced this one while it loaded.
            if (versao != versaoCarga.intValue) return@launch
            // Reached only by the newest request.
            canais.value = lista
            // Newer copies come after older ones, so distinctBy keeps the earlier entry for an id
            // seen before.
            cacheTodosCanais.value = (cacheTodosCanais.value.orEmpty() + lista).distinctBy { it.id }
            carregandoCanais.value = false
            if (lista.isNotEmpty()) {
                // Focus stays on the channel being previewed if it is in the new list, otherwise
                // it goes to the first channel.
                canalFocoAlvoId.value = lista.firstOrNull { it.id == canalPreview.value?.id }?.id ?: lista.first().id
                colunaFocoDesejada.value = "canais"
                solicitarFocoCanal.intValue++
            }
        }
    }
}

/** Runs the action at once, or parks it behind the PIN dialog while it is blocked. */
internal fun solicitarAutorizacao(
    appEmSegundoPlano: MutableState<Boolean>,
    acaoPendentePin: MutableState<(() -> Unit)?>,
    tokenPin: MutableIntState,
    bloqueado: Boolean,
    onAllowed: () -> Unit
) {
    // Requests made while in the background are dropped, not queued.
    if (appEmSegundoPlano.value) return
    if (bloqueado) {
        acaoPendentePin.value = onAllowed
        tokenPin.intValue++
    } else {
        onAllowed()
    }
}

/** A channel is blocked while parental control is on, TV is not unlocked and it or its category is adult. */
internal fun canalTvBloqueado(context: Context, canal: Channel, tvDesbloqueada: Boolean): Boolean =
    !tvDesbloqueada && ParentalControlManager.isEnabled(context) &&
        CategoriasHistoricoManager.classificar(CategoriasHistoricoManager.Tipo.CANAIS, canal.category, canal.name) ==
        CategoriasHistoricoManager.Classificacao.ADULTO

/** Switches the preview (null stops it); a blocked channel or a backgrounded app shows nothing. */
internal fun definirPreview(
    context: Context,
    appEmSegundoPlano: MutableState<Boolean>,
    tvDesbloqueada: MutableState<Boolean>,
    canalPreview: MutableState<Channel?>,
    geracaoReconexao: MutableLongState,
    tarefaReconexao: MutableState<Job?>,
    reconexaoAgendada: MutableState<Boolean>,
    reconectando: MutableState<Boolean>,
    tentativaReconexao: MutableIntState,
    inicioBuffering: MutableLongState,
    canal: Channel?
) {
    // Any scheduled retry is dropped and the counters reset, so a new channel starts with the full
    // five attempts.
    cancelarReconexaoPendente(geracaoReconexao, tarefaReconexao, reconexaoAgendada, reconectando)
    tentativaReconexao.intValue = 0
    inicioBuffering.longValue = 0L
    canalPreview.value = canal?.takeUnless { appEmSegundoPlano.value || canalTvBloqueado(context, it, tvDesbloqueada.value) }
}

internal fun cancelarReconexaoPendente(
    geracaoReconexao: MutableLongState,
    tarefaReconexao: MutableState<Job?>,
    reconexaoAgendada: MutableState<Boolean>,
    reconectando: MutableState<Boolean>
) {
    // A new generation makes any attempt already running give up.
    geracaoReconexao.longValue++
    tarefaReconexao.value?.cancel()
    // Cleared so that a later cancel does not touch a finished job.
    tarefaReconexao.value = null
    reconexaoAgendada.value = false
    reconectando.value = false
}

/** Reloads the preview's stream after a growing delay, unless the preview changed meanwhile. */
internal fun tentarReconectar(
    context: Context,
    scope: CoroutineScope,
    canalPreview: MutableState<Channel?>,
    appEmSegundoPlano: MutableState<Boolean>,
    tvDesbloqueada: MutableState<Boolean>,
    reconexaoAgendada: MutableState<Boolean>,
    reconectando: MutableState<Boolean>,
    tentativaReconexao: MutableIntState,
    geracaoReconexao: MutableLongState,
    exoPlayer: ExoPlayer,
    inicioBuffering: MutableLongState,
    tarefaReconexao: MutableState<Job?>
) {
    val canal = canalPreview.value ?: return
    // Only one retry can be waiting at a time.
    if (appEmSegundoPlano.value || reconexaoAgendada.value) return
    // After the fifth attempt the overlay is hidden and no more retries are scheduled.
    if (tentativaReconexao.intValue >= MAX_TENTATIVAS_TV) {
        reconectando.value = false
        return
    }
    reconexaoAgendada.value = true
    reconectando.value = true
    // Incremented before the delay, so the first wait is 1000 ms and the fifth is 5000 ms.
    tentativaReconexao.intValue++
    val geracao = geracaoReconexao.longValue
    tarefaReconexao.value = scope.launch {
        delay(1000L * tentativaReconexao.intValue)
        // Gives up when a cancel bumped the generation or the preview moved to another channel
        // during the wait.
        if (geracao != geracaoReconexao.longValue || canalPreview.value?.id != canal.id) return@launch
        reconexaoAgendada.value = false
        // The block is checked again when the retry fires because TV may have been locked in the
        // meantime.
        if (canalTvBloqueado(context, canal, tvDesbloqueada.value)) return@launch
        // Buffering time is reset so the reloaded stream starts counting from zero.
        inicioBuffering.longValue = 0L
        exoPlayer.setMediaItem(MediaItem.fromUri(canal.streamUrl))
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }
}

/** Channels of one category: the session's catalogue snapshot first, then the server (an empty answer is a failure). */
internal suspend fun consultarCanaisTv(
    limiteConsultas: Semaphore,
    cacheCatalogo: CacheCatalogoTv,
    avisoCatalogo: MutableState<String>,
    categoriaId: String
): List<Channel> {
    // A cached list returns without taking a permit.
    cacheCatalogo.canais(categoriaId)?.let { return it }
    val canais = limiteConsultas.withPermit { IptvApiService.carregarCanais(categoriaId) }
    // An empty answer is thrown rather than cached, so the caller shows a message and the next
    // opening asks the server again.
    if (canais.isEmpty()) throw CatalogoTvVazioException()
    cacheCatalogo.salvar(categoriaId, canais)
    return canais
}

/**
 * SocketTimeoutException is a subclass of IOException, so it must be tested first to get its own
 * message.
 */
internal fun descreverFalhaCatalogoTv(erro: Exception): String = when (erro) {
    is CatalogoTvVazioException -> "Nenhum canal encontrado nesta categoria."
    is SocketTimeoutException -> "O servidor demorou para responder."
    is IOException -> "Falha de conexão com o servidor."
    else -> "Não foi possível carregar os canais."
}

/**
 * errorCodeName gives the player's name for the error code.
 */
internal fun descreverFalhaTv(error: PlaybackException): String = "Falha ao reproduzir o canal (${error.errorCodeName})."

internal fun voltarParaUltimoCanal(
    canaisFiltrados: List<Channel>,
    carregandoCanais: MutableState<Boolean>,
    canalFocoAlvoId: MutableState<String?>,
    canalPreview: MutableState<Channel?>,
    colunaFocoDesejada: MutableState<String>,
    solicitarFocoCanal: MutableIntState
) {
    // Does nothing while channels are loading or when the filter leaves none.
    if (carregandoCanais.value || canaisFiltrados.isEmpty()) return
    // Tries the last focus target first, then the preview channel, then the first channel in the
    // list.
    val alvo = canaisFiltrados.firstOrNull { it.id == canalFocoAlvoId.value }
        ?: canaisFiltrados.firstOrNull { it.id == canalPreview.value?.id }
        ?: canaisFiltrados.first()
    canalFocoAlvoId.value = alvo.id
    colunaFocoDesejada.value = "canais"
    solicitarFocoCanal.intValue++
}

internal fun voltarParaCategoriaSelecionada(
    categoriaSelecionada: MutableState<String>,
    categorias: MutableState<List<Category>>,
    categoriaFocoAlvoId: MutableState<String?>,
    colunaFocoDesejada: MutableState<String>,
    solicitarFocoCategoria: MutableIntState
) {
    // Falls back to the first category when the selected one is missing and returns when there are
    // none at all.
    val alvo = categorias.value.firstOrNull { it.id == categoriaSelecionada.value } ?: categorias.value.firstOrNull() ?: return
    categoriaFocoAlvoId.value = alvo.id
    colunaFocoDesejada.value = "categorias"
    solicitarFocoCategoria.intValue++
}
