/*
 * Shows the movie category browser: a header column beside a focusable list with a fixed RECENTES
 * row followed by the categories loaded from IptvApiService. Picking a category runs
 * abrirCategoria, which cancels any earlier load, records which row should regain focus, and
 * launches a coroutine that fills the shared movie-list state. While that list is non-empty the
 * screen shows MovieListScreen instead of the categories. Closing the list empties it and
 * increments a focus counter, which re-runs the effect that scrolls to and focuses the remembered
 * row. A PIN dialog appears while a category is waiting for a PIN, and confirming it also goes
 * through abrirCategoria.
 */
package com.privevia.player.presentation.screen

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privevia.player.data.IptvApiService
import com.privevia.player.data.RecentesManager
import com.privevia.player.domain.Category
import com.privevia.player.domain.Movie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * onVoltar is reached only through the BackHandler below, which is composed only while the
 * category view is on screen, because the movie-list branch returns before it.
 */
@Composable
fun MovieScreen(
    onVoltar: () -> Unit
) {
    // Coroutines launched here, including the movie loads started by abrirCategoria, are cancelled
    // when this composable leaves the composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Stays empty until the first load succeeds and remains empty if that load fails, leaving only
    // the RECENTES row.
    var categorias by remember { mutableStateOf<List<Category>>(emptyList()) }

    // Starts true so the first frame shows the spinner and the focus-restore effect waits for the
    // list.
    var carregandoCategorias by remember { mutableStateOf(true) }
    // The state objects are handed to the category pieces; the delegates below read them.
    val filmesState = remember { mutableStateOf<List<Movie>>(emptyList()) }
    val erroState = remember { mutableStateOf("") }
    val tituloCategoriaState = remember { mutableStateOf("FILMES") }
    // Both ids start at "RECENTES" so the first focus lands on row 0. categoriaAnteriorId follows
    // the row that last gained focus, while categoriaParaRestaurarFocoId decides which row
    // receives the FocusRequester.
    val categoriaAnteriorIdState = remember { mutableStateOf<String?>("RECENTES") }
    val categoriaParaRestaurarFocoIdState = remember { mutableStateOf<String?>("RECENTES") }
    val carregandoFilmesState = remember { mutableStateOf(false) }
    // Serves only as a key for the focus effect; incrementing it forces the scroll-and-focus pass
    // to run again.
    val versaoFocoState = remember { mutableIntStateOf(0) }
    val categoriaPinState = remember { mutableStateOf<Category?>(null) }
    val categoriaSelecionadaState = remember { mutableStateOf<Category?>(null) }
    // Holds the running load so that a new selection or disposal can cancel it.
    val jobCarregamentoState = remember { mutableStateOf<Job?>(null) }
    var filmes by filmesState
    var erro by erroState
    var tituloCategoria by tituloCategoriaState
    var categoriaAnteriorId by categoriaAnteriorIdState
    var categoriaParaRestaurarFocoId by categoriaParaRestaurarFocoIdState
    var versaoFoco by versaoFocoState
    var categoriaPin by categoriaPinState
    var categoriaSelecionada by categoriaSelecionadaState
    val estadoListaCategorias = rememberLazyListState()
    // One requester is shared by the list, and only the row whose id matches
    // categoriaParaRestaurarFocoId attaches it.
    val focoCategoriaRestaurada = remember { FocusRequester() }

    // Keyed on context, so the lifecycle callback is registered again if the context changes.
    DisposableEffect(context) {
        // The cast yields null when applicationContext is not an Application, and in that case no
        // callback is registered.
        val app = context.applicationContext as? Application
        val activity = encontrarActivityFilmes(context)

        // Leaving the activity locks the session and closes an open adult category
        val callback = MovieScreenCallback(
            activity ?: return@DisposableEffect onDispose { jobCarregamentoState.value?.cancel() },
            context,
            categoriaPinState,
            categoriaSelecionadaState,
            jobCarregamentoState,
            filmesState,
            carregandoFilmesState,
            versaoFocoState
        )

        app?.registerActivityLifecycleCallbacks(callback)

        // Its result is the value this DisposableEffect returns, so it provides the cleanup that
        // runs on dispose.
        CarregamentoDisposableEffect(activity, app, callback, jobCarregamentoState)
    }

    // Runs once on entry. The finally clears the loading flag on success or failure, which lets
    // the list and the focus effect proceed either way.
    LaunchedEffect(Unit) {
        try {
            categorias = IptvApiService.carregarCategoriasFilmes()
        } catch (_: Exception) {
            erro = "Não foi possível carregar as categorias de filmes."
        } finally {
            carregandoCategorias = false
        }
    }

    // Runs again when category loading ends, when the category list changes, or whenever
    // versaoFoco is incremented.
    LaunchedEffect(carregandoCategorias, categorias, versaoFoco) {
        if (carregandoCategorias) return@LaunchedEffect

        // RECENTES is item 0, so categories are shifted by one. An id matching categorias[2]
        // scrolls to index 3, and an id not found in the list falls back to 0.
        val indice = if (categoriaParaRestaurarFocoId == "RECENTES") {
            0
        } else {
            val posicao = categorias.indexOfFirst { it.id == categoriaParaRestaurarFocoId }
            if (posicao >= 0) posicao + 1 else 0
        }

        // Scrolling first ensures the target row is composed and has its FocusRequester attached
        // before focus is requested.
        estadoListaCategorias.scrollToItem(indice)
        // Gives the list time to lay out the scrolled-to row before focus is requested.
        delay(120)

        // requestFocus throws when no row holds the requester, so failures are ignored instead of
        // crashing the screen.
        try {
            focoCategoriaRestaurada.requestFocus()
        } catch (_: Throwable) {
        }
    }

    // A non-empty movie list replaces the whole screen. The return also skips the PIN dialog, the
    // BackHandler and the category list.
    if (filmes.isNotEmpty()) {
        // Closing the list clears the movies and sends focus back to the row in
        // categoriaAnteriorId, which abrirCategoria set to the opened category. Incrementing
        // versaoFoco triggers the focus effect.
        MovieListScreen(filmes, tituloCategoria) {
            filmes = emptyList()
            categoriaSelecionada = null

            categoriaParaRestaurarFocoId = categoriaAnteriorId
            versaoFoco++
        }

        return
    }

    // The dialog exists only while a category is waiting for a PIN. Keying it on the category id
    // resets the typed PIN and the error when a different category asks.
    categoriaPin?.let { categoria ->
        key(categoria.id) {
            // Cancelling clears the request and increments versaoFoco to return focus to the list.
            // Confirming clears it and opens the category directly. verificar builds
            // ConfirmarPinCategoriaFilmes from the dialog's states and invokes it immediately.
            DialogoPinCategoriaFilmes(
                onCancelar = {
                    categoriaPin = null
                    versaoFoco++
                },
                onConfirmado = {
                    categoriaPin = null
                    abrirCategoria(
                        scope, jobCarregamentoState, carregandoFilmesState, erroState, categoriaAnteriorIdState,
                        categoriaParaRestaurarFocoIdState, tituloCategoriaState, categoriaSelecionadaState, filmesState, categoria
                    )
                },
                verificar = { pin, erroPin, verificando, onConfirmado ->
                    ConfirmarPinCategoriaFilmes(pin, erroPin, verificando, context, onConfirmado)()
                }
            )
        }
    }

    BackHandler {
        onVoltar()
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
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp)
        ) {
            Column(
                modifier = Modifier
                    .width(340.dp)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "FILMES",
                    color = Color.White,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.ExtraBold
                )

                Spacer(modifier = Modifier.height(10.dp))

                Text(
                    text = "Escolha uma categoria",
                    color = Color(0xFF9CB4C8),
                    fontSize = 17.sp
                )

                Spacer(modifier = Modifier.height(24.dp))

                Text(
                    text = "Use ↑ ↓ e pressione OK",
                    color = Color(0xFF5F7D95),
                    fontSize = 14.sp
                )
            }

            Spacer(modifier = Modifier.width(28.dp))

            Surface(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                shape = RoundedCornerShape(24.dp),
                color = Color(0xA60A1827)
            ) {
                // The branches take priority in this order: categories still loading, then movies
                // loading, then the list. The movie flag is read from its state object because no
                // delegate was declared for it.
                if (carregandoCategorias) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                } else if (carregandoFilmesState.value) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator()

                        Spacer(modifier = Modifier.height(16.dp))

                        Text(
                            text = "Carregando filmes...",
                            color = Color.White,
                            fontSize = 16.sp
                        )
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(18.dp),
                        state = estadoListaCategorias,
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        contentPadding = PaddingValues(bottom = 20.dp)
                    ) {
                        // Its fixed key keeps the row stable ahead of the id-keyed category items.
                        item(key = "RECENTES") {
                            CategoriaFilmeItem(
                                texto = "RECENTES",
                                icone = "◷",
                                focusRequester = if (categoriaParaRestaurarFocoId == "RECENTES") focoCategoriaRestaurada else null,
                                onFoco = {
                                    categoriaAnteriorId = "RECENTES"
                                },
                                onClick = {
                                    erro = ""
                                    categoriaAnteriorId = "RECENTES"
                                    categoriaParaRestaurarFocoId = "RECENTES"
                                    categoriaSelecionada = null

                                    val recentes = RecentesManager.carregarFilmes(context)
                                    if (recentes.isEmpty()) {
                                        // The lookup is synchronous. An empty result only sets the
                                        // message, and filmes stays empty, so the categories
                                        // remain on screen.
                                        erro = "Nenhum filme recente."
                                    } else {
                                        tituloCategoria = "RECENTES"
                                        // A non-empty list switches to MovieListScreen.
                                        // categoriaSelecionada was cleared above because RECENTES
                                        // is not a real category.
                                        filmes = recentes
                                    }
                                }
                            )
                        }

                        // Items are keyed by category id so each row keeps its identity and focus
                        // state across recomposition.
                        itemsIndexed(
                            items = categorias,
                            key = { _, item -> item.id }
                        ) { _, categoria ->
                            CategoriaFilmeItem(
                                texto = categoria.name,
                                icone = "›",
                                focusRequester = if (categoriaParaRestaurarFocoId == categoria.id) focoCategoriaRestaurada else null,
                                onFoco = {
                                    categoriaAnteriorId = categoria.id
                                },
                                onClick = AbrirCategoriaAction(
                                    erroState, categoriaAnteriorIdState, categoriaParaRestaurarFocoIdState, categoria, context,
                                    categoriaPinState, scope, jobCarregamentoState, filmesState, carregandoFilmesState,
                                    tituloCategoriaState, categoriaSelecionadaState
                                )
                            )
                        }

                        // The error row is appended after every category and appears only while
                        // erro is not blank.
                        if (erro.isNotBlank()) {
                            item {
                                Text(
                                    text = erro,
                                    color = Color(0xFFFFB4AB),
                                    fontSize = 14.sp,
                                    modifier = Modifier.padding(vertical = 8.dp, horizontal = 12.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Starts loading a category's movies into the shared states. The previous job is cancelled before
 * launching so that an older load cannot overwrite filmes afterwards.
 */
internal fun abrirCategoria(
    scope: CoroutineScope,
    carregamento: MutableState<Job?>,
    carregandoFilmes: MutableState<Boolean>,
    erro: MutableState<String>,
    ultimaCategoriaSelecionadaId: MutableState<String?>,
    categoriaParaRestaurarFocoId: MutableState<String?>,
    nomeCategoriaSelecionada: MutableState<String>,
    categoriaAberta: MutableState<Category?>,
    filmes: MutableState<List<Movie>>,
    category: Category
) {
    carregamento.value?.cancel()
    carregandoFilmes.value = true
    erro.value = ""
    // Both ids point at this category, so returning from the movie list restores focus to its row.
    categoriaParaRestaurarFocoId.value = category.id
    ultimaCategoriaSelecionadaId.value = category.id
    // The title is upper-cased, for example "Ação" becomes "AÇÃO".
    nomeCategoriaSelecionada.value = category.name.uppercase()
    categoriaAberta.value = category

    // The Job is stored so that the next call or the screen's disposal can cancel it.
    carregamento.value = scope.launch {
        try {
            val resultado = IptvApiService.carregarFilmes(category.id)
            // An empty result leaves filmes empty, so the category list stays visible with the
            // message.
            if (resultado.isEmpty()) {
                erro.value = "Nenhum filme encontrado nesta categoria."
            } else {
                // A non-empty result switches MovieScreen to the movie list on the next
                // recomposition.
                filmes.value = resultado
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            erro.value = "Não foi possível carregar os filmes."
        } finally {
            // Runs on success, failure and cancellation, so the spinner is always cleared.
            carregandoFilmes.value = false
        }
    }
}

/**
 * Unwraps a Context chain to find its Activity, returning null if there is none.
 */
internal fun encontrarActivityFilmes(context: Context): Activity? {
    var atual: Context = context
    while (atual is ContextWrapper) {
        // An Activity is itself a ContextWrapper, so it must be tested before unwrapping.
        if (atual is Activity) return atual
        val base = atual.baseContext
        // Stops if a wrapper returns itself as its base, which would otherwise loop forever.
        if (base === atual) return null
        atual = base
    }
    // A context that is not a wrapper ends the loop, and this cast returns it only if it is an
    // Activity.
    return atual as? Activity
}

/**
 * Renders one category row. Its local focus flag drives the scale, the border and the background
 * colour.
 */
@Composable
internal fun CategoriaFilmeItem(
    texto: String,
    icone: String,
    focusRequester: FocusRequester? = null,
    onFoco: () -> Unit = {},
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    var focado by remember { mutableStateOf(false) }

    Surface(
        modifier = modifier
            .height(62.dp)
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged {
                focado = it.isFocused
                if (it.isFocused) onFoco()
            }
            .graphicsLayer {
                scaleX = if (focado) 1.025f else 1f
                scaleY = if (focado) 1.025f else 1f
            }
            .border(
                width = if (focado) 3.dp else 1.dp,
                color = if (focado) Color(0xFF2CB8FF) else Color(0x333D6682),
                shape = RoundedCornerShape(14.dp)
            )
            .clickable(onClick = onClick)
            .focusable(),
        shape = RoundedCornerShape(14.dp),
        color = if (focado) Color(0xFF154B6C) else Color(0xFF10263A)
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = icone,
                color = Color(0xFF2CB8FF),
                fontSize = 22.sp
            )

            Spacer(modifier = Modifier.width(15.dp))

            Text(
                text = texto,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )

            Text(
                text = "›",
                color = Color(0xFF2CB8FF),
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Collects a 4-digit PIN and hands its states plus onConfirmado to verificar in a coroutine. This
 * dialog sets verificando to true but never back to false; resetting it is left to verificar.
 */
@Composable
internal fun DialogoPinCategoriaFilmes(
    onCancelar: () -> Unit,
    onConfirmado: () -> Unit,
    verificar: suspend (MutableState<String>, MutableState<String>, MutableState<Boolean>, () -> Unit) -> Unit,
    titulo: String = "Categoria protegida"
) {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    val scope = rememberCoroutineScope()
    val pinState = remember { mutableStateOf("") }
    val erroPinState = remember { mutableStateOf("") }
    val verificandoState = remember { mutableStateOf(false) }
    var pin by pinState
    var erroPin by erroPinState
    var verificando by verificandoState
    val focoPin = remember { FocusRequester() }

    // Focuses the PIN field when the dialog first appears; a failure to focus is ignored.
    LaunchedEffect(Unit) {
        try {
            focoPin.requestFocus()
        } catch (_: Throwable) {
        }
    }

    AlertDialog(
        onDismissRequest = {
            if (!verificando) onCancelar()
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (verificando) return@TextButton
                    verificando = true
                    scope.launch {
                        verificar(pinState, erroPinState, verificandoState, onConfirmado)
                    }
                },
                enabled = pin.length == 4 && !verificando
            ) {
                Text(if (verificando) "VERIFICANDO..." else "CONFIRMAR")
            }
        },
        dismissButton = {
            TextButton(onClick = onCancelar, enabled = !verificando) {
                Text("CANCELAR")
            }
        },
        title = {
            Text(titulo)
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("Informe o PIN de 4 números para abrir esta categoria.")

                OutlinedTextField(
                    value = pin,
                    onValueChange = { entrada ->
                        if (entrada.length <= 4 && entrada.all { it in '0'..'9' }) {
                            pin = entrada
                            erroPin = ""
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focoPin),
                    label = { Text("PIN") },
                    singleLine = true,
                    enabled = !verificando,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    isError = erroPin.isNotBlank()
                )

                if (erroPin.isNotBlank()) {
                    Text(
                        text = erroPin,
                        color = Color(0xFFD32F2F)
                    )
                }
            }
        }
    )
}
