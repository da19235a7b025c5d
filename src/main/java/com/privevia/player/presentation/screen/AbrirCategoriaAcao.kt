/*
 * Opens one category by forwarding the captured screen state holders, coroutine scope, caches,
 * semaphore and the category's id to abrirCategoria. Because it implements () -> Unit, an instance
 * can be passed anywhere a no-argument callback is expected. Every argument except canaisFiltrados
 * is a shared mutable holder, cache or scope. That means whatever abrirCategoria writes is seen by
 * the rest of the screen, and each invoke works on the current values. canaisFiltrados is a plain
 * list fixed at construction, so it reflects the filter as it was when this action was built, not
 * at the moment of the click.
 */
package com.privevia.player.presentation.screen

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.privevia.player.domain.Category
import com.privevia.player.domain.Channel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Semaphore

/**
 * The constructor only stores these references and does no work; nothing happens until invoke
 * runs. The same holders can therefore be shared by many actions, one per category, and each
 * action differs only in categoria.
 */
internal class AbrirCategoriaAcao(
    private val categoria: Category,
    private val context: Context,
    private val categorias: MutableState<List<Category>>,
    private val tvDesbloqueada: MutableState<Boolean>,
    private val categoriaSelecionada: MutableState<String>,
    private val carregandoCanais: MutableState<Boolean>,
    private val canais: MutableState<List<Channel>>,
    private val erro: MutableState<String>,
    private val avisoCatalogo: MutableState<String>,
    private val canaisFiltrados: List<Channel>,
    private val canalFocoAlvoId: MutableState<String?>,
    private val canalPreview: MutableState<Channel?>,
    private val colunaFocoDesejada: MutableState<String>,
    private val solicitarFocoCanal: MutableIntState,
    private val cargaCanaisJob: MutableState<Job?>,
    private val scope: CoroutineScope,
    private val versaoCarga: MutableIntState,
    private val cargaInicialJob: MutableState<Job?>,
    private val ultimaCategoriaSolicitada: MutableState<String>,
    private val categoriaFocoAlvoId: MutableState<String?>,
    private val carregandoCategorias: MutableState<Boolean>,
    private val cacheTodosCanais: MutableState<List<Channel>?>,
    private val limiteConsultas: Semaphore,
    private val cacheCatalogo: CacheCatalogoTv,
    private val appEmSegundoPlano: MutableState<Boolean>,
    private val busca: MutableState<String>,
    private val geracaoReconexao: MutableLongState,
    private val tarefaReconexao: MutableState<Job?>,
    private val reconexaoAgendada: MutableState<Boolean>,
    private val reconectando: MutableState<Boolean>,
    private val tentativaReconexao: MutableIntState,
    private val inicioBuffering: MutableLongState,
    private val acaoPendentePin: MutableState<(() -> Unit)?>,
    private val tokenPin: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Named arguments keep the long parameter list matched by name rather than position. Only
        // categoria.id is passed on, so abrirCategoria identifies the category by its id alone and
        // not by the full Category object.
        abrirCategoria(
            context = context,
            categorias = categorias,
            tvDesbloqueada = tvDesbloqueada,
            categoriaSelecionada = categoriaSelecionada,
            carregandoCanais = carregandoCanais,
            canais = canais,
            erro = erro,
            avisoCatalogo = avisoCatalogo,
            canaisFiltrados = canaisFiltrados,
            canalFocoAlvoId = canalFocoAlvoId,
            canalPreview = canalPreview,
            colunaFocoDesejada = colunaFocoDesejada,
            solicitarFocoCanal = solicitarFocoCanal,
            cargaCanaisJob = cargaCanaisJob,
            scope = scope,
            versaoCarga = versaoCarga,
            cargaInicialJob = cargaInicialJob,
            ultimaCategoriaSolicitada = ultimaCategoriaSolicitada,
            categoriaFocoAlvoId = categoriaFocoAlvoId,
            carregandoCategorias = carregandoCategorias,
            cacheTodosCanais = cacheTodosCanais,
            limiteConsultas = limiteConsultas,
            cacheCatalogo = cacheCatalogo,
            appEmSegundoPlano = appEmSegundoPlano,
            busca = busca,
            geracaoReconexao = geracaoReconexao,
            tarefaReconexao = tarefaReconexao,
            reconexaoAgendada = reconexaoAgendada,
            reconectando = reconectando,
            tentativaReconexao = tentativaReconexao,
            inicioBuffering = inicioBuffering,
            acaoPendentePin = acaoPendentePin,
            tokenPin = tokenPin,
            categoriaId = categoria.id
        )
    }
}
