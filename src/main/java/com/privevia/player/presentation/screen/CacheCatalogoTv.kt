package com.privevia.player.presentation.screen

import com.privevia.player.domain.Category
import com.privevia.player.domain.Channel

/**
 * Snapshot em memória do catálogo; guarda os canais de no máximo 12 categorias,
 * descartando a salva há mais tempo.
 */
internal class CacheCatalogoTv {
    var categorias: List<Category> = emptyList()
    private val porCategoria = LinkedHashMap<String, List<Channel>>()

    fun canais(id: String): List<Channel>? = porCategoria[id]

    fun salvar(id: String, canais: List<Channel>) {
        porCategoria.remove(id)
        porCategoria[id] = canais.toList()
        // Evicts the oldest inserted entries beyond 12. Because salvar removes before reinserting,
        // saving a category again makes it the newest.
        while (porCategoria.size > 12) porCategoria.remove(porCategoria.keys.first())
    }
}
