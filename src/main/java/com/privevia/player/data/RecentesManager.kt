/*
 * Keeps a most-recent-first history of at most 20 channels, 20 movies and 20 series in one
 * SharedPreferences file, each list stored as a JSON array string under its own key. Each
 * adicionar method classifies the item and returns early unless it is PERMITIDO. Otherwise it
 * reloads the stored list through the private loader with aplicarFiltro false, moves the item to
 * the front, trims the list and rewrites it. The public loaders classify again on every read and
 * return only PERMITIDO entries. The adding methods and limparTudo are @Synchronized on the
 * object, so their read-modify-write steps never interleave; the loaders take no lock.
 */
package com.privevia.player.data

import android.content.Context
import com.privevia.player.domain.Channel
import com.privevia.player.domain.Movie
import com.privevia.player.domain.Series
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gerencia o cache de conteúdos recentemente assistidos.
 * Salva até 20 itens por categoria de Canais, Filmes e Séries.
 *
 * Dupla camada de proteção: ao gravar e ao ler, cada item passa por
 * CategoriasHistoricoManager. Mídia adulta nunca é persistida e,
 * se já estiver guardada, fica escondida na leitura e é descartada
 * na próxima gravação.
 */
object RecentesManager {
    /**
     * salvar, carregar and limparTudo all open this one file, so limparTudo wipes all three lists
     * together.
     */
    private const val PREFS_NAME = "izy_player_recentes"
    private const val KEY_CANAIS = "canais_recentes"
    private const val KEY_FILMES = "filmes_recentes"
    private const val KEY_SERIES = "series_recentes"
    /**
     * The limit is applied after the insert: with 20 entries stored, adding a new id drops the
     * oldest, which was the 20th.
     */
    private const val LIMITE = 20

    /**
     * The lock is on the RecentesManager object itself, so concurrent adds to different categories
     * also wait for each other.
     */
    @Synchronized
    fun adicionarCanal(context: Context, channel: Channel) {
        // Channels are classified with category in both the first and the third argument.
        if (CategoriasHistoricoManager.classificar(
                CategoriasHistoricoManager.Tipo.CANAIS,
                channel.category, channel.name, channel.category
            ) != CategoriasHistoricoManager.Classificacao.PERMITIDO
        ) return

        // With aplicarFiltro false, every entry except ADULTO is kept, so entries that are neither
        // PERMITIDO nor ADULTO survive this rewrite while staying hidden from carregarCanais.
        // Stored adult entries are left out here and so disappear when this list is saved.
        val lista = carregarCanais(context, aplicarFiltro = false).toMutableList()
        // Evita duplicatas pelo id
        lista.removeAll { it.id == channel.id }
        // Example: stored [A, B, C] and re-adding B gives [B, A, C]; adding a new D gives [D, A,
        // B, C].
        lista.add(0, channel)
        val recorte = lista.take(LIMITE)

        val json = JSONArray()
        recorte.forEach { c ->
            val obj = JSONObject()
            obj.put("id", c.id)
            obj.put("name", c.name)
            obj.put("logoUrl", c.logoUrl)
            obj.put("streamUrl", c.streamUrl)
            obj.put("category", c.category)
            json.put(obj)
        }
        // salvar uses apply(), which updates the in-memory preferences at once and writes to disk
        // in the background, so the next carregar already sees this list.
        salvar(context, KEY_CANAIS, json.toString())
    }

    /**
     * Returns only PERMITIDO entries, in stored order with the newest first.
     */
    fun carregarCanais(context: Context): List<Channel> = carregarCanais(context, aplicarFiltro = true)

    private fun carregarCanais(context: Context, aplicarFiltro: Boolean): List<Channel> {
        val texto = carregar(context, KEY_CANAIS)
        // A missing key comes back as "" from carregar, which ends here without any JSON parsing.
        if (texto.isBlank()) return emptyList()
        return try {
            val json = JSONArray(texto)
            val lista = mutableListOf<Channel>()
            for (i in 0 until json.length()) {
                // getJSONObject throws if an element is not an object, and the catch below then
                // discards the whole list; optString gives "" for a missing field.
                val obj = json.getJSONObject(i)
                lista.add(
                    Channel(
                        id = obj.optString("id"),
                        name = obj.optString("name"),
                        logoUrl = obj.optString("logoUrl"),
                        streamUrl = obj.optString("streamUrl"),
                        category = obj.optString("category")
                    )
                )
            }
            // Classifying on each read means that stored items are judged by the current
            // CategoriasHistoricoManager rules, not the rules in force when they were saved.
            lista.filter { item ->
                val classificacao = CategoriasHistoricoManager.classificar(
                    CategoriasHistoricoManager.Tipo.CANAIS,
                    item.category, item.name, item.category
                )
                if (aplicarFiltro) classificacao == CategoriasHistoricoManager.Classificacao.PERMITIDO
                else classificacao != CategoriasHistoricoManager.Classificacao.ADULTO
            }
        } catch (e: Exception) {
            // On unparsable text the result is empty, and the next adicionarCanal builds from that
            // empty list and overwrites the stored text, so the earlier entries are lost.
            emptyList()
        }
    }

    @Synchronized
    fun adicionarFilme(context: Context, movie: Movie) {
        if (CategoriasHistoricoManager.classificar(
                CategoriasHistoricoManager.Tipo.FILMES,
                movie.categoryId, movie.name, movie.genre
            ) != CategoriasHistoricoManager.Classificacao.PERMITIDO
        ) return

        // The same unfiltered reload as for channels: anything not ADULTO is carried over into the
        // rewritten list.
        val lista = carregarFilmes(context, aplicarFiltro = false).toMutableList()
        lista.removeAll { it.id == movie.id }
        lista.add(0, movie)
        // Deduplication is by id only, so a movie saved again with changed fields replaces the
        // older copy and moves to the front.
        val recorte = lista.take(LIMITE)

        val json = JSONArray()
        recorte.forEach { m ->
            val obj = JSONObject()
            obj.put("id", m.id)
            obj.put("name", m.name)
            obj.put("posterUrl", m.posterUrl)
            obj.put("streamUrl", m.streamUrl)
            obj.put("categoryId", m.categoryId)
            obj.put("plot", m.plot)
            obj.put("year", m.year)
            obj.put("genre", m.genre)
            obj.put("rating", m.rating)
            obj.put("duration", m.duration)
            json.put(obj)
        }
        salvar(context, KEY_FILMES, json.toString())
    }

    fun carregarFilmes(context: Context): List<Movie> = carregarFilmes(context, aplicarFiltro = true)

    private fun carregarFilmes(context: Context, aplicarFiltro: Boolean): List<Movie> {
        val texto = carregar(context, KEY_FILMES)
        if (texto.isBlank()) return emptyList()
        return try {
            val json = JSONArray(texto)
            val lista = mutableListOf<Movie>()
            for (i in 0 until json.length()) {
                val obj = json.getJSONObject(i)
                lista.add(
                    Movie(
                        id = obj.optString("id"),
                        name = obj.optString("name"),
                        posterUrl = obj.optString("posterUrl"),
                        streamUrl = obj.optString("streamUrl"),
                        categoryId = obj.optString("categoryId"),
                        plot = obj.optString("plot"),
                        year = obj.optString("year"),
                        genre = obj.optString("genre"),
                        rating = obj.optString("rating"),
                        duration = obj.optString("duration")
                    )
                )
            }
            // Movies are classified by categoryId, name and genre, the same arguments
            // adicionarFilme checks before saving.
            lista.filter { item ->
                val classificacao = CategoriasHistoricoManager.classificar(
                    CategoriasHistoricoManager.Tipo.FILMES,
                    item.categoryId, item.name, item.genre
                )
                if (aplicarFiltro) classificacao == CategoriasHistoricoManager.Classificacao.PERMITIDO
                else classificacao != CategoriasHistoricoManager.Classificacao.ADULTO
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    @Synchronized
    fun adicionarSerie(context: Context, series: Series) {
        if (CategoriasHistoricoManager.classificar(
                CategoriasHistoricoManager.Tipo.SERIES,
                series.categoryId, series.name, series.genre
            ) != CategoriasHistoricoManager.Classificacao.PERMITIDO
        ) return

        // Series follow the same load, dedupe, prepend and trim steps as movies.
        val lista = carregarSeries(context, aplicarFiltro = false).toMutableList()
        lista.removeAll { it.id == series.id }
        lista.add(0, series)
        val recorte = lista.take(LIMITE)

        val json = JSONArray()
        recorte.forEach { s ->
            val obj = JSONObject()
            // No stream URL is stored for series, so the entries read back from this list carry
            // none.
            obj.put("id", s.id)
            obj.put("name", s.name)
            obj.put("posterUrl", s.posterUrl)
            obj.put("categoryId", s.categoryId)
            obj.put("plot", s.plot)
            obj.put("year", s.year)
            obj.put("genre", s.genre)
            obj.put("rating", s.rating)
            obj.put("releaseDate", s.releaseDate)
            json.put(obj)
        }
        salvar(context, KEY_SERIES, json.toString())
    }

    fun carregarSeries(context: Context): List<Series> = carregarSeries(context, aplicarFiltro = true)

    private fun carregarSeries(context: Context, aplicarFiltro: Boolean): List<Series> {
        val texto = carregar(context, KEY_SERIES)
        if (texto.isBlank()) return emptyList()
        return try {
            val json = JSONArray(texto)
            val lista = mutableListOf<Series>()
            for (i in 0 until json.length()) {
                val obj = json.getJSONObject(i)
                lista.add(
                    Series(
                        id = obj.optString("id"),
                        name = obj.optString("name"),
                        posterUrl = obj.optString("posterUrl"),
                        categoryId = obj.optString("categoryId"),
                        plot = obj.optString("plot"),
                        year = obj.optString("year"),
                        genre = obj.optString("genre"),
                        rating = obj.optString("rating"),
                        releaseDate = obj.optString("releaseDate")
                    )
                )
            }
            // With aplicarFiltro true only PERMITIDO passes; with false only ADULTO is removed.
            lista.filter { item ->
                val classificacao = CategoriasHistoricoManager.classificar(
                    CategoriasHistoricoManager.Tipo.SERIES,
                    item.categoryId, item.name, item.genre
                )
                if (aplicarFiltro) classificacao == CategoriasHistoricoManager.Classificacao.PERMITIDO
                else classificacao != CategoriasHistoricoManager.Classificacao.ADULTO
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Clears every key in this preferences file, which empties all three lists in one edit.
     */
    @Synchronized
    fun limparTudo(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().clear().apply()
    }

    /**
     * The whole list is stored as one string, so each add rewrites the full array for its
     * category.
     */
    private fun salvar(context: Context, chave: String, valor: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(chave, valor).apply()
    }

    private fun carregar(context: Context, chave: String): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The null check on getString keeps the result non-null, so callers only need to test for
        // a blank string.
        return prefs.getString(chave, "") ?: ""
    }
}
