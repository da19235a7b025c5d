/*
 * Handles a click on a category. It clears the error and records the category id as both the last
 * selected category and the focus restore target. When ParentalControlManager reports that control
 * is enabled and the category name counts as adult, the category is parked in categoriaPendente.
 * Otherwise every state holder is passed to abrirCategoria.
 */
package com.privevia.player.presentation.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.privevia.player.data.ParentalControlManager
import com.privevia.player.domain.Category
import com.privevia.player.domain.Movie

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class AbrirCategoriaAction(
    private val erro: MutableState<String>,
    private val ultimaCategoriaSelecionadaId: MutableState<String?>,
    private val categoriaParaRestaurarFocoId: MutableState<String?>,
    private val categoria: Category,
    private val context: Context,
    private val categoriaPendente: MutableState<Category?>,
    private val scope: CoroutineScope,
    private val carregamento: MutableState<Job?>,
    private val filmes: MutableState<List<Movie>>,
    private val carregandoFilmes: MutableState<Boolean>,
    private val nomeCategoriaSelecionada: MutableState<String>,
    private val categoriaAberta: MutableState<Category?>
) : Function0<Unit> {

    override fun invoke() {
        erro.value = ""
        ultimaCategoriaSelecionadaId.value = categoria.id
        // Both ids are written before the parental check, so they are kept even when opening is
        // blocked.
        categoriaParaRestaurarFocoId.value = categoria.id

        if (ParentalControlManager.isEnabled(context) &&
            ParentalControlManager.isAdultContent(categoria.name)
        ) {
            // The return skips abrirCategoria, so filmes, carregandoFilmes and categoriaAberta
            // keep their previous values.
            categoriaPendente.value = categoria
            return
        }

        abrirCategoria(
            scope,
            carregamento,
            carregandoFilmes,
            erro,
            ultimaCategoriaSelecionadaId,
            categoriaParaRestaurarFocoId,
            nomeCategoriaSelecionada,
            categoriaAberta,
            filmes,
            categoria
        )
    }
}
