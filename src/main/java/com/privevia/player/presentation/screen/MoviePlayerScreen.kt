/*
 * Plays a movie or a series episode fullscreen with Media3 ExoPlayer inside Compose. Each screen
 * keeps its playback state keyed on the item id, builds one player per id, passes those states to
 * a listener, prepares the stream and returns a dispose result from its effect. TelaPlayer then
 * draws the surface, spinner and title panel and sends keys through teclaPlayer. Reconnection goes
 * through reconectarPlayer, which uses the same scheduled flag, attempt counter and buffering
 * start that the listener receives, so only one reload waits at a time. Progress is written
 * through ProgressoManager by salvarProgresso.
 */
package com.privevia.player.presentation.screen

import android.app.Activity
import android.content.Context
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.privevia.player.data.ProgressoManager
import com.privevia.player.domain.Episode
import com.privevia.player.domain.Movie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Caps reconnection attempts. Each delay is 1000 ms times the attempt number, so the fifth and
 * last attempt waits 5 s, and the five attempts wait 1 + 2 + 3 + 4 + 5 = 15 s in all.
 */
private const val MAX_TENTATIVAS_RECONEXAO = 5

@Composable
fun MoviePlayerScreen(movie: Movie, onBack: () -> Unit, onNext: (() -> Unit)?) {
    val context = LocalContext.current
    val activity = encontrarActivityFilmes(context)
    val scope = rememberCoroutineScope()

    // Everything from here to reconexaoAgendada is remembered per movie.id, so a new movie starts
    // with fresh flags and counters. Panel visibility, its deadline and the format below survive a
    // movie change.
    val carregando = remember(movie.id) { mutableStateOf(true) }
    val inicioBuffering = remember(movie.id) { mutableLongStateOf(0L) }
    val reconectando = remember(movie.id) { mutableStateOf(false) }
    val tentativaReconexao = remember(movie.id) { mutableIntStateOf(0) }
    val seekAplicado = remember(movie.id) { mutableStateOf(false) }
    val reproduzindo = remember(movie.id) { mutableStateOf(false) }
    val reconexaoAgendada = remember(movie.id) { mutableStateOf(false) }
    val mostrarControles = remember { mutableStateOf(true) }
    // The panel starts visible with a deadline 5 s ahead. TelaPlayer hides it once the clock
    // passes this instant.
    val momentoParaEsconder = remember { mutableLongStateOf(System.currentTimeMillis() + 5000L) }
    val formatoTela = remember { mutableStateOf(FormatoTelaFilme.AJUSTAR) }

    // Resumes from the saved position; the classification is prepared first so the gates know it.
    val posicaoInicial = remember(movie.id) {
        ProgressoManager.prepararFilme(context, movie)
        ProgressoManager.carregarFilme(context, movie.id)
    }
    // There is one player per movie id. A new id builds a new player, and the DisposableEffect
    // keyed on it runs the dispose result it returned for the old one.
    val exoPlayer = remember(movie.id) { ExoPlayer.Builder(context).build() }

    DisposableEffect(exoPlayer) {
        val listener = MoviePlayerListener(
            posicaoInicial, exoPlayer, context, movie, onNext, carregando, inicioBuffering, reconectando,
            tentativaReconexao, seekAplicado, reproduzindo, scope, reconexaoAgendada
        )
        // The listener is added before prepare, so it is already attached when this stream's state
        // changes start.
        exoPlayer.addListener(listener)
        ocuparTela(activity)
        // No start position is given here; posicaoInicial goes to the listener along with
        // seekAplicado.
        exoPlayer.setMediaItem(MediaItem.fromUri(movie.streamUrl))
        exoPlayer.prepare()
        MoviePlayerDisposable(exoPlayer, listener, context, movie, activity)
    }

    TelaPlayer(
        exoPlayer = exoPlayer,
        titulo = movie.name,
        formato = formatoTela.value.titulo,
        carregando = carregando.value,
        reconectando = reconectando.value,
        mostrarControles = mostrarControles,
        momentoParaEsconder = momentoParaEsconder,
        onVoltar = onBack,
        onParar = { salvarProgresso(exoPlayer, context, movie) },
        modifier = Modifier
            .onPreviewKeyEvent(MoviePlayerKeyListener(mostrarControles, momentoParaEsconder))
            .onKeyEvent { evento ->
                teclaPlayer(evento, exoPlayer) {
                    // Cycles the format by ordinal with wrap-around. For example, with three
                    // entries, ordinal 2 gives (2 + 1) % 3 = 0, back to the first. The panel is
                    // then shown again so the new format title is visible.
                    formatoTela.value = FormatoTelaFilme.entries[(formatoTela.value.ordinal + 1) % FormatoTelaFilme.entries.size]
                    mostrarPainel(mostrarControles, momentoParaEsconder)
                }
            }
    )
}

/**
 * Fullscreen video with the title panel, shared by the movie and episode players: it takes the focus
 * for the keys in [modifier], hides the panel when its time is up, hands back to [onVoltar] and, when
 * the app leaves the foreground, stores the position through [onParar] and pauses.
 */
@Composable
internal fun TelaPlayer(
    exoPlayer: ExoPlayer,
    titulo: String,
    formato: String,
    carregando: Boolean,
    reconectando: Boolean,
    mostrarControles: MutableState<Boolean>,
    momentoParaEsconder: MutableLongState,
    onVoltar: () -> Unit,
    onParar: () -> Unit,
    modifier: Modifier
) {
    val foco = remember { FocusRequester() }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, exoPlayer) {
        val observer = LifecycleEventObserver { _, evento ->
            if (evento == Lifecycle.Event.ON_STOP) {
                onParar()
                exoPlayer.pause()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        MoviePlayerLifecycleDisposable(lifecycleOwner, observer)
    }
    // This effect restarts whenever visibility or the deadline changes, so a mostrarPainel call
    // cancels the pending hide and waits anew. A deadline 5000 ms ahead delays 5000 ms; a deadline
    // already past delays 0 and hides at once.
    LaunchedEffect(mostrarControles.value, momentoParaEsconder.longValue) {
        if (!mostrarControles.value) return@LaunchedEffect
        delay((momentoParaEsconder.longValue - System.currentTimeMillis()).coerceAtLeast(0L))
        mostrarControles.value = false
    }
    // Focus is requested once after the first composition so key events reach the handlers in
    // modifier. runCatching swallows a failure of requestFocus.
    LaunchedEffect(Unit) { runCatching { foco.requestFocus() } }
    BackHandler(onBack = onVoltar)

    // focusRequester comes before the caller's key modifiers and focusable after them. The focused
    // node is therefore this Box, and the handlers in modifier see its key events.
    Box(
        modifier = Modifier.focusRequester(foco).then(modifier).focusable().fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        VideoPlayer(exoPlayer, formato)
        // The spinner shows while loading and also during a reconnection.
        if (carregando || reconectando) CircularProgressIndicator(color = Color(0xFF29B6F6))
        if (mostrarControles.value) {
            Column(
                modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(Color(0xAA000000)).padding(24.dp)
            ) {
                Text(titulo, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // While reconectando is true, the key hint is replaced by the reconnection
                // message.
                Text(
                    if (reconectando) "Reconectando..." else "OK: pausar/continuar • ← →: 10 s • ↑: formato $formato",
                    color = Color(0xFF9CB4C8),
                    fontSize = 14.sp
                )
            }
        }
    }
}

/** The video surface, laid out by the screen format title (AJUSTAR, PREENCHER, ZOOM, 16:9, 4:3). */
@Composable
internal fun VideoPlayer(exoPlayer: ExoPlayer, formato: String, modifier: Modifier = Modifier) {
    // Any other title, including AJUSTAR and PREENCHER, gets plain full size. ZOOM draws the
    // full-size surface 25% larger.
    val ajuste = when (formato) {
        "16:9" -> Modifier.aspectRatio(16f / 9f)
        "4:3" -> Modifier.aspectRatio(4f / 3f)
        "ZOOM" -> Modifier.fillMaxSize().scale(1.25f)
        else -> Modifier.fillMaxSize()
    }
    // The SurfaceView is created once. update sets it as the video surface of the exoPlayer it was
    // given.
    AndroidView(
        factory = { contexto -> SurfaceView(contexto) },
        modifier = modifier.then(ajuste),
        update = { exoPlayer.setVideoSurfaceView(it) }
    )
}

/** OK toggles play/pause, Left and Right seek 10 s, Up changes the screen format. */
internal fun teclaPlayer(evento: KeyEvent, exoPlayer: ExoPlayer, onFormato: () -> Unit): Boolean {
    // Only KeyDown acts; KeyUp returns false and is left to other handlers.
    if (evento.type != KeyEventType.KeyDown) return false
    when (evento.key) {
        Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
        // Left clamps at zero: at 4000 ms it seeks to 0, not to -6000.
        Key.DirectionLeft -> exoPlayer.seekTo((exoPlayer.currentPosition - 10_000L).coerceAtLeast(0L))
        // Right is not clamped to the duration here; position + 10000 is passed as is.
        Key.DirectionRight -> exoPlayer.seekTo(exoPlayer.currentPosition + 10_000L)
        Key.DirectionUp -> onFormato()
        else -> return false
    }
    // Returning true consumes the key, so parent handlers do not see it.
    return true
}

internal fun salvarProgresso(exoPlayer: ExoPlayer, context: Context, movie: Movie) {
    // An ended movie already had its progress removed by the listener.
    if (exoPlayer.playbackState == Player.STATE_ENDED) return
    // Before the length is known, duration returns C.TIME_UNSET, which is negative, so it is
    // stored as 0.
    ProgressoManager.salvarFilmeCompleto(
        context, movie.id, movie.name, movie.posterUrl, movie.streamUrl,
        exoPlayer.currentPosition, exoPlayer.duration.coerceAtLeast(0L)
    )
}

/**
 * Works like the movie version, for an episode stored under its series, season and number.
 */
internal fun salvarProgresso(exoPlayer: ExoPlayer, context: Context, seriesId: String, episode: Episode) {
    if (exoPlayer.playbackState == Player.STATE_ENDED) return
    ProgressoManager.salvarEpisodio(
        context, seriesId, episode.id, episode.title, episode.season, episode.episodeNumber,
        episode.streamUrl, episode.extension, exoPlayer.currentPosition, exoPlayer.duration.coerceAtLeast(0L)
    )
}

/** Fullscreen while a player is shown: system bars hidden and the screen kept on. */
internal fun ocuparTela(activity: Activity?) {
    activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // IMMERSIVE_STICKY keeps the bars hidden; a swipe shows them only briefly.
    @Suppress("DEPRECATION")
    activity?.window?.decorView?.systemUiVisibility =
        View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
}

/** Lets the screen turn off again; MainActivity sets it on again when it resumes. */
internal fun liberarTela(activity: Activity?) {
    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}

/**
 * Shows the system bars again, replacing the flags set in ocuparTela.
 */
internal fun restaurarInterface(activity: Activity?) {
    @Suppress("DEPRECATION")
    activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
}

/**
 * The two overloads differ only in where the URL comes from; the shared flow is in
 * reconectarPlayer.
 */
internal fun tentarReconectar(
    movie: Movie,
    exoPlayer: ExoPlayer,
    scope: CoroutineScope,
    reconexaoAgendadaState: MutableState<Boolean>,
    reconectandoState: MutableState<Boolean>,
    tentativaReconexaoState: MutableIntState,
    inicioBufferingState: MutableLongState,
) = reconectarPlayer(movie.streamUrl, exoPlayer, scope, reconexaoAgendadaState, reconectandoState, tentativaReconexaoState, inicioBufferingState)

internal fun tentarReconectar(
    episode: Episode,
    exoPlayer: ExoPlayer,
    scope: CoroutineScope,
    reconexaoAgendada: MutableState<Boolean>,
    reconectando: MutableState<Boolean>,
    tentativaReconexao: MutableIntState,
    inicioBuffering: MutableLongState
) = reconectarPlayer(episode.streamUrl, exoPlayer, scope, reconexaoAgendada, reconectando, tentativaReconexao, inicioBuffering)

/**
 * Reloads the stream at the position it had, after a delay that grows with each attempt; one
 * attempt at a time, and none after MAX_TENTATIVAS_RECONEXAO.
 */
private fun reconectarPlayer(
    url: String,
    exoPlayer: ExoPlayer,
    scope: CoroutineScope,
    reconexaoAgendada: MutableState<Boolean>,
    reconectando: MutableState<Boolean>,
    tentativaReconexao: MutableIntState,
    inicioBuffering: MutableLongState
) {
    // While an attempt is waiting, further calls are absorbed until its coroutine runs.
    if (reconexaoAgendada.value) return
    // At the cap the spinner state is cleared. The counter stays at the cap, so later calls keep
    // returning here.
    if (tentativaReconexao.intValue >= MAX_TENTATIVAS_RECONEXAO) {
        reconectando.value = false
        return
    }
    reconexaoAgendada.value = true
    reconectando.value = true
    // The counter is incremented before the delay is computed: the first call waits 1000 ms and
    // the third waits 3000 ms.
    tentativaReconexao.intValue++
    val posicao = exoPlayer.currentPosition
    // The position is read now, before the wait, so the reload resumes from where playback was
    // when this call ran.
    scope.launch {
        delay(1000L * tentativaReconexao.intValue)
        // The flag is cleared before reloading, so a failure of the new load can schedule the next
        // attempt. inicioBuffering goes back to 0 for the fresh load.
        reconexaoAgendada.value = false
        inicioBuffering.longValue = 0L
        // setMediaItem with a start position replaces the item and starts it at posicao.
        exoPlayer.setMediaItem(MediaItem.fromUri(url), posicao)
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }
}

/**
 * Shows the panel and pushes its hide deadline 5 s ahead; TelaPlayer's timer restarts on that
 * change.
 */
internal fun mostrarPainel(mostrarControles: MutableState<Boolean>, momentoParaEsconder: MutableLongState) {
    mostrarControles.value = true
    momentoParaEsconder.longValue = System.currentTimeMillis() + 5000L
}

/** The episode player: resume, progress, watched mark and next episode through EpisodeListener. */
@Composable
fun EpisodePlayerScreen(seriesId: String, episode: Episode, episodios: List<Episode>, onVoltar: () -> Unit) {
    val context = LocalContext.current
    val activity = encontrarActivityFilmes(context)
    val scope = rememberCoroutineScope()
    // The episode is held in state, starting from the parameter. The listener's callback replaces
    // it, and everything keyed on atual.id below then resets.
    val episodioAtual = remember { mutableStateOf(episode) }
    val atual = episodioAtual.value

    val carregando = remember(atual.id) { mutableStateOf(true) }
    val inicioBuffering = remember(atual.id) { mutableLongStateOf(0L) }
    val reconectando = remember(atual.id) { mutableStateOf(false) }
    val tentativaReconexao = remember(atual.id) { mutableIntStateOf(0) }
    val retomadaAplicada = remember(atual.id) { mutableStateOf(false) }
    val reproduzindo = remember(atual.id) { mutableStateOf(false) }
    val reconexaoAgendada = remember(atual.id) { mutableStateOf(false) }
    val mostrarControles = remember { mutableStateOf(true) }
    val momentoParaEsconder = remember { mutableLongStateOf(System.currentTimeMillis() + 5000L) }
    val formatoTela = remember { mutableStateOf(FormatoTelaEpisodio.AJUSTAR) }

    // Unlike the movie screen there is no prepare step here. The position is looked up by series,
    // season and episode number rather than by episode id.
    val posicaoInicial = remember(atual.id) {
        ProgressoManager.carregarEpisodio(context, seriesId, atual.season, atual.episodeNumber)
    }
    // The next episode is the one after the current in episodios' order. It is null when the
    // current one is last or not in the list; for example, index 2 of 3 gives getOrNull(3) = null.
    val proximoEpisodio = remember(atual.id, episodios) {
        val indice = episodios.indexOfFirst { it.id == atual.id }
        if (indice >= 0) episodios.getOrNull(indice + 1) else null
    }
    // A new player is built per episode id. When the callback switches episode, this effect's old
    // result is disposed and a fresh player is set up with the new listener.
    val exoPlayer = remember(atual.id) { ExoPlayer.Builder(context).build() }

    DisposableEffect(exoPlayer) {
        val listener = EpisodeListener(
            posicaoInicial, exoPlayer, context, seriesId, atual, proximoEpisodio, { episodioAtual.value = it },
            carregando, inicioBuffering, reconectando, tentativaReconexao, retomadaAplicada, reproduzindo, scope, reconexaoAgendada
        )
        exoPlayer.addListener(listener)
        ocuparTela(activity)
        exoPlayer.setMediaItem(MediaItem.fromUri(atual.streamUrl))
        exoPlayer.prepare()
        PlayerDisposeResult(exoPlayer, listener, context, seriesId, atual, activity)
    }

    TelaPlayer(
        exoPlayer = exoPlayer,
        titulo = "T${atual.season} E${atual.episodeNumber} • ${atual.title}",
        formato = formatoTela.value.titulo,
        carregando = carregando.value,
        reconectando = reconectando.value,
        mostrarControles = mostrarControles,
        momentoParaEsconder = momentoParaEsconder,
        onVoltar = onVoltar,
        onParar = { salvarProgresso(exoPlayer, context, seriesId, atual) },
        modifier = Modifier
            .onKeyEvent { evento ->
                mostrarPainel(mostrarControles, momentoParaEsconder)
                // The panel shows on every key event, KeyUp included, before teclaPlayer decides.
                // So the format change needs no mostrarPainel call of its own, unlike on the movie
                // screen.
                teclaPlayer(evento, exoPlayer) {
                    formatoTela.value = FormatoTelaEpisodio.entries[(formatoTela.value.ordinal + 1) % FormatoTelaEpisodio.entries.size]
                }
            }
    )
}
