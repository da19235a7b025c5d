package com.privevia.player.data

import com.privevia.player.domain.Channel
import com.privevia.player.domain.Movie
import com.privevia.player.domain.Series

/** Catálogo completo em memória, compartilhado pela home e pela busca global durante a sessão. */
object HomeCacheManager {
    @Volatile var canais: List<Channel>? = null
        private set
    @Volatile var filmes: List<Movie>? = null
        private set
    @Volatile var series: List<Series>? = null
        private set

    fun salvarCanais(lista: List<Channel>) { canais = lista }

    fun salvarFilmes(lista: List<Movie>) { filmes = lista }

    fun salvarSeries(lista: List<Series>) { series = lista }

    fun limparTudo() {
        canais = null
        filmes = null
        series = null
    }
}
