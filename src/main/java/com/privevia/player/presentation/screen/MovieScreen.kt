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
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

@Composable
fun MovieScreen(
    onVoltar: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    var categorias by remember { mutableStateOf<List<Category>>(emptyList()) }
    var filmes by remember { mutableStateOf<List<Movie>>(emptyList()) }

    var carregandoCategorias by remember { mutableStateOf(true) }
    var erro by remember { mutableStateOf("") }
    var tituloCategoria by remember { mutableStateOf("FILMES") }
    var categoriaAnteriorId by remember { mutableStateOf("RECENTES") }
    var categoriaParaRestaurarFocoId by remember { mutableStateOf("RECENTES") }
    var carregandoFilmes by remember { mutableStateOf(false) }
    var versaoFoco by remember { mutableIntStateOf(0) }
    var categoriaPin by remember { mutableStateOf<Category?>(null) }
    var categoriaSelecionada by remember { mutableStateOf<Category?>(null) }
    var jobCarregamento by remember { mutableStateOf<Job?>(null) }
    val estadoListaCategorias = rememberLazyListState()
    val focoCategoriaRestaurada = remember { FocusRequester() }

    DisposableEffect(context) {
        val app = context.applicationContext as? Application
        val activity = encontrarActivityFilmes(context)

        val callback = object : Application.ActivityLifecycleCallbacks {
                // Leaving the activity closes the open category and returns to the list
                override fun onActivityStopped(stoppedActivity: Activity) {
                    if (stoppedActivity === activity && categoriaSelecionada != null) {
                        jobCarregamento?.cancel()
                        jobCarregamento = null
                        carregandoFilmes = false
                        categoriaPin = null
                        categoriaSelecionada = null
                        filmes = emptyList()
                        versaoFoco++
                    }
                }

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityResumed(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            }

        if (activity != null && app != null) {
            app.registerActivityLifecycleCallbacks(callback)
        }

        onDispose {
            if (activity != null && app != null) {
                app.unregisterActivityLifecycleCallbacks(callback)
            }
            jobCarregamento?.cancel()
        }
    }

    LaunchedEffect(Unit) {
        try {
            categorias = IptvApiService.carregarCategoriasFilmes()
        } catch (_: Exception) {
            erro = "Não foi possível carregar as categorias de filmes."
        } finally {
            carregandoCategorias = false
        }
    }

    LaunchedEffect(carregandoCategorias, categorias, versaoFoco) {
        if (carregandoCategorias) return@LaunchedEffect

        val indice = if (categoriaParaRestaurarFocoId == "RECENTES") {
            0
        } else {
            val posicao = categorias.indexOfFirst { it.id == categoriaParaRestaurarFocoId }
            if (posicao >= 0) posicao + 1 else 0
        }

        estadoListaCategorias.scrollToItem(indice)
        delay(120)

        try {
            focoCategoriaRestaurada.requestFocus()
        } catch (_: Throwable) {
        }
    }

    if (filmes.isNotEmpty()) {
        MovieListScreen(filmes, tituloCategoria) {
            filmes = emptyList()
            categoriaSelecionada = null

            categoriaParaRestaurarFocoId = categoriaAnteriorId
            versaoFoco++
        }

        return
    }

    fun abrirCategoria(category: Category) {
        jobCarregamento?.cancel()
        carregandoFilmes = true
        erro = ""
        categoriaParaRestaurarFocoId = category.id
        categoriaAnteriorId = category.id
        tituloCategoria = category.name.uppercase()
        categoriaSelecionada = category

        jobCarregamento = scope.launch {
            try {
                val resultado = IptvApiService.carregarFilmes(category.id)
                if (resultado.isEmpty()) {
                    erro = "Nenhum filme encontrado nesta categoria."
                } else {
                    filmes = resultado
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                erro = "Não foi possível carregar os filmes."
            } finally {
                carregandoFilmes = false
            }
        }
    }

    categoriaPin?.let { categoria ->
        key(categoria.id) {
            DialogoPinCategoriaFilmes(
                onCancelar = {
                    categoriaPin = null
                    versaoFoco++
                },
                onConfirmado = {
                    categoriaPin = null
                    abrirCategoria(categoria)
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
                if (carregandoCategorias) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                } else if (carregandoFilmes) {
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
                                        erro = "Nenhum filme recente."
                                    } else {
                                        tituloCategoria = "RECENTES"
                                        filmes = recentes
                                    }
                                }
                            )
                        }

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
                                onClick = {
                                    categoriaPin = categoria
                                }
                            )
                        }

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

private fun encontrarActivityFilmes(context: Context): Activity? {
    var atual: Context = context
    while (atual is ContextWrapper) {
        if (atual is Activity) return atual
        val base = atual.baseContext
        if (base === atual) return null
        atual = base
    }
    return atual as? Activity
}

@Composable
private fun CategoriaFilmeItem(
    texto: String,
    icone: String,
    focusRequester: FocusRequester? = null,
    onFoco: () -> Unit = {},
    onClick: () -> Unit
) {
    var focado by remember { mutableStateOf(false) }

    Surface(
        modifier = Modifier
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

@Composable
private fun DialogoPinCategoriaFilmes(
    onCancelar: () -> Unit,
    onConfirmado: () -> Unit
) {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var erroPin by remember { mutableStateOf("") }
    var verificando by remember { mutableStateOf(false) }
    val focoPin = remember { FocusRequester() }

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
                        onConfirmado()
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
            Text("Categoria protegida")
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
