/*
 * Suggests unseen movies or series ranked by how closely they match the user's history and
 * favorites. Each public function merges history and favorites, collects their genre tokens and
 * non-blank categories, then scores every catalog item not already among them. It sorts by score,
 * highest first, breaks ties by name, and keeps the first `limite` items. `separarGeneros` turns
 * free-form genre text into comparable tokens. No state is kept between calls.
 */
package com.privevia.player.data

import com.privevia.player.domain.Movie
import com.privevia.player.domain.Series

object RecomendacoesManager {

    fun recomendarFilmes(
        catalogo: List<Movie>,
        historico: List<Movie>,
        favoritos: List<Movie> = emptyList(),
        limite: Int = 12
    ): List<Movie> {
        // A title in both history and favorites counts once, and the history copy is the one kept.
        val referencias = (historico + favoritos).distinctBy { it.id }
        val idsReferencia = referencias.map { it.id }.toSet()

        // This may hold repeats, but scoring only tests membership, so a genre liked in many
        // titles still gives 5 points.
        val generosGostados = referencias
            .flatMap { separarGeneros(it.genre) }

        // Blank categories are dropped so items without a category never earn the 3 category
        // points.
        val categoriasGostadas = referencias
            .map { it.categoryId }
            .filter { it.isNotBlank() }

        return catalogo
            .asSequence()
            .filter { it.id !in idsReferencia }
            .distinctBy { it.id }
            .map { item ->
                val generosItem = separarGeneros(item.genre)

                // 5 pontos por gênero em comum, 3 pela categoria, 1 pela nota >= 7
                val pontuacaoGenero = generosItem.count { it in generosGostados } * 5
                val pontuacaoCategoria = if (item.categoryId in categoriasGostadas) 3 else 0
                // A rating that doesn't parse as a number gives 0 instead of failing.
                val notaExtra = item.rating.toDoubleOrNull()?.let { nota ->
                    when {
                        nota >= 7.0 -> 1
                        else -> 0
                    }
                } ?: 0

                // Example: genres "Drama/Comedy" with only drama liked, a liked category and
                // rating "7.5" give 5 + 3 + 1 = 9.
                item to (pontuacaoGenero + pontuacaoCategoria + notaExtra)
            }
            .sortedWith(compareByDescending<Pair<Movie, Int>> { it.second }.thenBy { it.first.name })
            .map { it.first }
            .take(limite)
            .toList()
    }

    /**
     * Uses the same steps and weights as `recomendarFilmes`, so a scoring change must be made in
     * both.
     */
    fun recomendarSeries(
        catalogo: List<Series>,
        historico: List<Series>,
        favoritos: List<Series> = emptyList(),
        limite: Int = 12
    ): List<Series> {
        val referencias = (historico + favoritos).distinctBy { it.id }
        val idsReferencia = referencias.map { it.id }.toSet()

        val generosGostados = referencias
            .flatMap { separarGeneros(it.genre) }

        val categoriasGostadas = referencias
            .map { it.categoryId }
            .filter { it.isNotBlank() }

        return catalogo
            .asSequence()
            .filter { it.id !in idsReferencia }
            .distinctBy { it.id }
            .map { item ->
                val generosItem = separarGeneros(item.genre)

                // 5 pontos por gênero em comum, 3 pela categoria, 1 pela nota >= 7
                val pontuacaoGenero = generosItem.count { it in generosGostados } * 5
                val pontuacaoCategoria = if (item.categoryId in categoriasGostadas) 3 else 0
                val notaExtra = item.rating.toDoubleOrNull()?.let { nota ->
                    when {
                        nota >= 7.0 -> 1
                        else -> 0
                    }
                } ?: 0

                item to (pontuacaoGenero + pontuacaoCategoria + notaExtra)
            }
            .sortedWith(compareByDescending<Pair<Series, Int>> { it.second }.thenBy { it.first.name })
            .map { it.first }
            .take(limite)
            .toList()
    }

    /**
     * "Action & Drama" becomes ["action", "drama"], and a genre repeated within one title counts
     * once.
     */
    private fun separarGeneros(texto: String): List<String> {
        return texto
            .lowercase()
            .replace("&", ",")
            .replace("/", ",")
            .replace("|", ",")
            .split(",")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }
}
