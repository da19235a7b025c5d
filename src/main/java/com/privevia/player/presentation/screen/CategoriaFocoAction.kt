/*
 * When invoked, stores this category's id as the shared focus target, replacing any previously
 * requested category.
 */
package com.privevia.player.presentation.screen

import androidx.compose.runtime.MutableState
import com.privevia.player.domain.Category

// Marca a categoria como alvo de foco.
internal class CategoriaFocoAction(
    private val categoria: Category,
    private val categoriaFocoAlvoId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
            categoriaFocoAlvoId.value = categoria.id
        }
}
