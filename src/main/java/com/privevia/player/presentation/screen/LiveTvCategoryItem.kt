/*
 * Renders one row of the live TV category list from an index into items. Each call reads the
 * category and compares its id with categoriaSelecionada and categoriaFocoAlvoId to decide
 * highlight and focus. It then passes the name, both flags and two remembered actions to
 * CategoriaTvItem. Because those two state values are read during composition, a change to either
 * recomposes the rows. The other state holders, the scope, the semaphore and the caches are not
 * read here; they are only forwarded into AbrirCategoriaAcao, which then shares the same state
 * objects as the screen that built this class.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.privevia.player.domain.Category
import com.privevia.player.domain.Channel
import kotlinx.coroutines.Job

/**
 * Holds the screen's state holders and serves as the composable item content of a lazy list. Its
 * (LazyItemScope, Int) shape matches the receiver-plus-index lambda that lazy list items take, so
 * one instance can render every row.
 */
internal class LiveTvCategoryItem(
    private val items: List<Category>,
    private val focoCategoriaAlvo: FocusRequester?,
    private val context: Context,
    private val canaisFiltrados: List<Channel>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val limiteConsultas: kotlinx.coroutines.sync.Semaphore,
    private val cacheCatalogo: CacheCatalogoTv,
    private val categoriaSelecionada: androidx.compose.runtime.MutableState<String>,
    private val categoriaFocoAlvoId: androidx.compose.runtime.MutableState<String?>,
    private val categorias: androidx.compose.runtime.MutableState<List<Category>>,
    private val tvDesbloqueada: androidx.compose.runtime.MutableState<Boolean>,
    private val carregandoCanais: androidx.compose.runtime.MutableState<Boolean>,
    private val canais: androidx.compose.runtime.MutableState<List<Channel>>,
    private val erro: androidx.compose.runtime.MutableState<String>,
    private val avisoCatalogo: androidx.compose.runtime.MutableState<String>,
    private val canalFocoAlvoId: androidx.compose.runtime.MutableState<String?>,
    private val canalPreview: androidx.compose.runtime.MutableState<Channel?>,
    private val colunaFocoDesejada: androidx.compose.runtime.MutableState<String>,
    private val solicitarFocoCanal: androidx.compose.runtime.MutableIntState,
    private val cargaCanaisJob: androidx.compose.runtime.MutableState<Job?>,
    private val versaoCarga: androidx.compose.runtime.MutableIntState,
    private val cargaInicialJob: androidx.compose.runtime.MutableState<Job?>,
    private val ultimaCategoriaSolicitada: androidx.compose.runtime.MutableState<String>,
    private val carregandoCategorias: androidx.compose.runtime.MutableState<Boolean>,
    private val cacheTodosCanais: androidx.compose.runtime.MutableState<List<Channel>?>,
    private val appEmSegundoPlano: androidx.compose.runtime.MutableState<Boolean>,
    private val busca: androidx.compose.runtime.MutableState<String>,
    private val geracaoReconexao: androidx.compose.runtime.MutableLongState,
    private val tarefaReconexao: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
    private val reconexaoAgendada: androidx.compose.runtime.MutableState<Boolean>,
    private val reconectando: androidx.compose.runtime.MutableState<Boolean>,
    private val tentativaReconexao: androidx.compose.runtime.MutableIntState,
    private val inicioBuffering: androidx.compose.runtime.MutableLongState,
    private val acaoPendentePin: androidx.compose.runtime.MutableState<(() -> Unit)?>,
    private val tokenPin: androidx.compose.runtime.MutableIntState
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list's item count must match items.size.
        val category = items[index]
        val categoryName = category.name
        // Selection is decided by id, not by name: categoriaSelecionada is compared with
        // category.id.
        val selecionada = categoriaSelecionada.value == category.id
        // Only the row whose id equals the target id gets the requester. For example, with a
        // target of "7", row "7" gets focoCategoriaAlvo and every other row gets null; when
        // focoCategoriaAlvo is itself null, no row gets one.
        val focusRequester = if (category.id == categoriaFocoAlvoId.value) focoCategoriaAlvo else null
        // Callbacks are cached across recompositions until their keys change
        val focarCategoria = remember(category) { CategoriaFocoAction(category, categoriaFocoAlvoId) }
        // Rebuilt only when one of the listed keys changes. The state holders are passed as
        // objects rather than as their current values, and they are not keys.
        val aoSelecionar = remember(context, canaisFiltrados, scope, limiteConsultas, cacheCatalogo, category) { AbrirCategoriaAcao(category, context, categorias, tvDesbloqueada, categoriaSelecionada, carregandoCanais, canais, erro, avisoCatalogo, canaisFiltrados, canalFocoAlvoId, canalPreview, colunaFocoDesejada, solicitarFocoCanal, cargaCanaisJob, scope, versaoCarga, cargaInicialJob, ultimaCategoriaSolicitada, categoriaFocoAlvoId, carregandoCategorias, cacheTodosCanais, limiteConsultas, cacheCatalogo, appEmSegundoPlano, busca, geracaoReconexao, tarefaReconexao, reconexaoAgendada, reconectando, tentativaReconexao, inicioBuffering, acaoPendentePin, tokenPin) }
        CategoriaTvItem(categoryName, selecionada, focusRequester, focarCategoria, aoSelecionar)
    }

}
