/*
 * Renders one series category row in a lazy list and decides what clicking it does. The invoke
 * operator takes an item index, builds focus and click callbacks that are remembered per category,
 * and hands them to CategoriaSerieTv. All other behaviour works through the shared states passed
 * in. A click is ignored while series are loading or while a category is pending. Otherwise the
 * click records the focus ids, clears the error, and then either parks the category as pending
 * when parental control flags it as adult or opens it through abrirCategoria.
 */
package com.privevia.player.presentation.screen

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.privevia.player.data.ParentalControlManager
import com.privevia.player.domain.Category
import com.privevia.player.domain.Series

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class CategoriaSerieItem(
    private val items: List<Category>,
    private val focoCategoriaRestaurada: FocusRequester?,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val categoriaFocoId: MutableState<String?>,
    private val ultimaCategoriaId: MutableState<String?>,
    private val carregandoSeries: MutableState<Boolean>,
    private val categoriaPendente: MutableState<Category?>,
    private val erro: MutableState<String>,
    private val nomeCategoriaSelecionada: MutableState<String>,
    private val categoriaAberta: MutableState<Category?>,
    private val series: MutableState<List<Series>?>,
    private val restaurarCategoriaToken: MutableIntState,
    private val carregamento: MutableState<Job?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        return (items[i]).let { category ->
                    val nomeUpper = category.name.uppercase()
                    // Only the row whose id matches categoriaFocoId gets the restoring
                    // FocusRequester, so focus can come back to that category; every other row
                    // gets null.
                    val focoRestaurar =
                        if (category.id == categoriaFocoId.value) focoCategoriaRestaurada else null
                    // Keyed on category, so the same lambda survives recomposition until the row
                    // shows a different category.
                    val onFocus = remember(category) {
                        {
                            ultimaCategoriaId.value = category.id
                        }
                    }
                    val onClick = remember(category, context, coroutineScope) {
                        {
                            // While carregandoSeries is true or categoriaPendente holds a
                            // category, clicks do nothing, which keeps a second load from
                            // starting.
                            if (!carregandoSeries.value && categoriaPendente.value == null) {
                                ultimaCategoriaId.value = category.id
                                categoriaFocoId.value = category.id
                                erro.value = ""
                                // Blocking needs both conditions: parental control enabled and the
                                // category name judged adult by ParentalControlManager.
                                val podeBloquear = ParentalControlManager.isEnabled(context) &&
                                    ParentalControlManager.isAdultContent(category.name)

                                if (podeBloquear) {
                                    // The category is left pending instead of loaded, and this
                                    // also blocks further clicks through the guard above.
                                    categoriaPendente.value = category
                                } else {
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
                                        category = category
                                    )
                                }
                            }
                        }
                    }
                    CategoriaSerieTv(
                        nome = nomeUpper,
                        icone = "📺",
                        focusRequester = focoRestaurar,
                        onFocus = onFocus,
                        onClick = onClick
                    )
                }
    }
}
