package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.privevia.player.domain.Category
import com.privevia.player.domain.Movie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CategoryItemContent(
    private val items: List<Category>,
    private val focoCategoriaRestaurada: FocusRequester,
    private val context: Context,
    private val scope: CoroutineScope,
    private val categoriaParaRestaurarFocoId: MutableState<String?>,
    private val ultimaCategoriaSelecionadaId: MutableState<String?>,
    private val erro: MutableState<String?>,
    private val categoriaPendente: MutableState<String?>,
    private val carregamento: MutableState<Boolean>,
    private val carregandoFilmes: MutableState<Boolean>,
    private val nomeCategoriaSelecionada: MutableState<String?>,
    private val categoriaAberta: MutableState<Boolean>,
    private val filmes: MutableState<List<Movie>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
                    // index must be within items, or this throws.
                    val category = items[index]
                    CategoriaFilmeItem(
                        title = category.name.uppercase(),
                        icon = "▶",
                        focusRequester = if (category.id == categoriaParaRestaurarFocoId.value) focoCategoriaRestaurada else null,
                        onFocus = remember(category) {
                            {
                                ultimaCategoriaSelecionadaId.value = category.id
                            }
                        },
                        onClick = remember(category, context, scope) {
                            onClick@{
                                erro.value = null

                                // Clicking the category that is already open and done loading
                                // closes it instead of reloading it.
                                val mesmaCategoriaJaAberta =
                                    ultimaCategoriaSelecionadaId.value == category.id &&
                                            carregandoFilmes.value == false &&
                                            categoriaAberta.value

                                if (mesmaCategoriaJaAberta) {
                                    categoriaAberta.value = false
                                    filmes.value = emptyList()
                                    // Marks this row to take the restore focus requester, so focus
                                    // stays on it once the list closes.
                                    categoriaParaRestaurarFocoId.value = category.id
                                    return@onClick
                                }

                                // State is reset before launching so the row at once shows an
                                // empty list that is loading.
                                ultimaCategoriaSelecionadaId.value = category.id
                                categoriaParaRestaurarFocoId.value = category.id
                                categoriaPendente.value = null
                                carregamento.value = false
                                carregandoFilmes.value = true
                                filmes.value = emptyList()
                                nomeCategoriaSelecionada.value = category.name
                                categoriaAberta.value = true

                                scope.launch {
                                    try {
                                        FilmeStore.clearAll(context)
                                        FilmeStore.load(category.id)

                                        filmes.value = FilmeStore.allMovies

                                        // Polls up to 20 times, every 350 ms (about 7 s), and
                                        // copies allMovies as soon as carregadoSenha() is true, or
                                        // once more at the end. It is launched on its own in
                                        // scope, so the finally below clears carregandoFilmes
                                        // before polling ends.
                                        scope.launch {
                                            repeat(20) {
                                                delay(350)
                                                if (FilmeStore.carregadoSenha()) {
                                                    filmes.value = FilmeStore.allMovies
                                                    return@launch
                                                }
                                            }
                                            filmes.value = FilmeStore.allMovies
                                        }
                                    } catch (e: Exception) {
                                        // Falls back to fixed text when the exception has no
                                        // message.
                                        erro.value = e.message ?: "Erro ao carregar filmes."
                                    } finally {
                                        carregandoFilmes.value = false
                                    }
                                }
                            }
                        }
                    )
                }
}
