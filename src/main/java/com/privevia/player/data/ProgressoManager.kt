/*
 * Keeps playback positions for movies and series episodes in one private SharedPreferences file,
 * along with two "continue watching" lists stored as JSON, each capped at 20 entries with the
 * newest first. The save and load calls first classify the content through classificacao. That
 * check combines the name test in ParentalControlManager with category data held by
 * CategoriasHistoricoManager or saved locally. Only PERMITIDO content is written or returned, and
 * content classified ADULTO has its positions, completion flags, list entries and metadata purged.
 * Content with no known category data is refused, so prepararFilme or prepararSerie must store its
 * metadata while that data is available for later calls to work. The removal functions and
 * limparTudo skip classification entirely.
 */
package com.privevia.player.data

import android.content.Context
import com.privevia.player.domain.Movie
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object ProgressoManager {

    /**
     * Positions, completion flags, both lists and classification metadata all live in this single
     * file, so clearing it wipes every kind together.
     */
    private const val PREFS_NAME = "izy_player_progresso"
    private const val KEY_FILMES_ANDAMENTO = "filmes_em_andamento"
    private const val KEY_EPISODIOS_ANDAMENTO = "episodios_em_andamento"
    /**
     * A movie position key is this prefix followed by the raw movie id.
     */
    private const val PREFIX_FILME = "filme_"
    /**
     * Episode position keys extend this prefix with the trimmed series id, season and episode; see
     * gerarChaveEpisodio.
     */
    private const val PREFIX_EPISODIO = "episodio_"

    /**
     * One entry of the movie list, written field by field in salvarListaFilmes and rebuilt in
     * lerFilmesEmAndamento.
     */
    data class FilmeEmAndamento(
        val movieId: String,
        val name: String,
        val posterUrl: String,
        val streamUrl: String,
        val posicaoMs: Long,
        val duracaoMs: Long
    ) {
        /**
         * For example, 30000 of 120000 ms gives 0.25, a position past the duration clamps to 1,
         * and an unknown duration of 0 yields 0 instead of dividing by zero.
         */
        val percentual: Float
            get() = if (duracaoMs > 0L) {
                (posicaoMs.toFloat() / duracaoMs.toFloat()).coerceIn(0f, 1f)
            } else {
                0f
            }
    }

    /**
     * Entries in the episode list are identified by seriesId, season and episodeNumber together,
     * not by episodeId.
     */
    data class EpisodioEmAndamento(
        val seriesId: String,
        val episodeId: String,
        val title: String,
        val season: Int,
        val episodeNumber: Int,
        val streamUrl: String,
        val extension: String,
        val posicaoMs: Long,
        val duracaoMs: Long
    ) {
        /**
         * Same clamped ratio as the movie entry; a duration of 0 or less yields 0.
         */
        val percentual: Float
            get() = if (duracaoMs > 0L) {
                (posicaoMs.toFloat() / duracaoMs.toFloat()).coerceIn(0f, 1f)
            } else {
                0f
            }
    }

    /**
     * Classification runs before the blank check, so an id classified ADULTO is purged even here.
     * A position of 0 or less is ignored, leaving any earlier saved value in place.
     */
    fun salvarFilme(context: Context, movieId: String, posicaoMs: Long) {
        if (!permitirFilme(context, movieId)) return
        if (movieId.isBlank() || posicaoMs <= 0L) return

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(PREFIX_FILME + movieId, posicaoMs)
            .apply()
    }

    /**
     * Stores the position and then moves the movie to the front of the list, carrying the display
     * fields the list needs.
     */
    fun salvarFilmeCompleto(
        context: Context,
        movieId: String,
        name: String,
        posterUrl: String,
        streamUrl: String,
        posicaoMs: Long,
        duracaoMs: Long
    ) {
        // The name is passed so the adult-name test can reject the movie even when its category
        // data would allow it.
        if (!permitirFilme(context, movieId, name)) return
        if (movieId.isBlank() || posicaoMs <= 0L) return

        // This call classifies the movie again without the name, so the position is only written
        // if the id alone is also PERMITIDO.
        salvarFilme(context, movieId, posicaoMs)

        // Removing any existing entry before inserting means re-saving a movie that sits at index
        // 5 moves it to index 0 rather than duplicating it.
        val lista = lerFilmesEmAndamento(context).toMutableList()
        lista.removeAll { it.movieId == movieId }
        lista.add(
            0,
            FilmeEmAndamento(
                movieId = movieId,
                name = name,
                posterUrl = posterUrl,
                streamUrl = streamUrl,
                posicaoMs = posicaoMs,
                duracaoMs = duracaoMs
            )
        )

        // Only the first 20 are kept, so a 21st distinct movie pushes the oldest entry off the
        // end.
        salvarListaFilmes(context, lista.take(20))
    }

    /** Clears the whole progress store; commit() writes synchronously, so it is gone on return. */
    fun limparTudo(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit()
    }

    /**
     * Returns 0 for a blocked or blank id and for a movie never saved, so 0 also means no saved
     * position.
     */
    fun carregarFilme(context: Context, movieId: String): Long {
        if (!permitirFilme(context, movieId)) return 0L
        if (movieId.isBlank()) return 0L

        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(PREFIX_FILME + movieId, 0L)
    }

    /**
     * There is no classification check here, so any non-blank id can be removed. The position
     * removal is applied asynchronously, while the list rewrite is committed.
     */
    fun removerFilme(context: Context, movieId: String) {
        if (movieId.isBlank()) return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(PREFIX_FILME + movieId)
            .apply()

        val lista = lerFilmesEmAndamento(context)
            .filterNot { it.movieId == movieId }

        salvarListaFilmes(context, lista)
    }

    /**
     * Fields missing from an entry become empty strings or 0, and entries that are not objects are
     * skipped. Malformed JSON yields an empty list, which the next save then overwrites.
     */
    private fun lerFilmesEmAndamento(context: Context): List<FilmeEmAndamento> {
        return try {
            val json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_FILMES_ANDAMENTO, "[]") ?: "[]"
            val array = JSONArray(json)
            buildList {
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i) ?: continue
                    add(
                        FilmeEmAndamento(
                            movieId = obj.optString("movieId"),
                            name = obj.optString("name"),
                            posterUrl = obj.optString("posterUrl"),
                            streamUrl = obj.optString("streamUrl"),
                            posicaoMs = obj.optLong("posicaoMs"),
                            duracaoMs = obj.optLong("duracaoMs")
                        )
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Replaces the whole stored list with the given one. The commit is synchronous, so a read
     * straight afterwards sees the new list.
     */
    private fun salvarListaFilmes(
        context: Context,
        lista: List<FilmeEmAndamento>
    ) {
        val array = JSONArray()
        lista.forEach { item ->
            array.put(
                JSONObject().apply {
                    put("movieId", item.movieId)
                    put("name", item.name)
                    put("posterUrl", item.posterUrl)
                    put("streamUrl", item.streamUrl)
                    put("posicaoMs", item.posicaoMs)
                    put("duracaoMs", item.duracaoMs)
                }
            )
        }

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_FILMES_ANDAMENTO, array.toString())
            .commit()
    }

    /**
     * For example, " 42 ", 1, 3 gives "episodio_42_S1_E3". Because of trimming, ids that differ
     * only in surrounding spaces share one key.
     */
    fun gerarChaveEpisodio(seriesId: String, season: Int, episodeNumber: Int): String {
        return "$PREFIX_EPISODIO${seriesId.trim()}_S${season}_E${episodeNumber}"
    }

    /**
     * Returns true only when the series is permitted and the position commit succeeds. The list is
     * updated only after that commit.
     */
    fun salvarEpisodio(
        context: Context,
        seriesId: String,
        episodeId: String,
        title: String,
        season: Int,
        episodeNumber: Int,
        streamUrl: String,
        extension: String,
        posicaoMs: Long,
        duracaoMs: Long
    ): Boolean {
        if (!permitirSerie(context, seriesId, title)) return false
        // The title has already been tested by the classification above; this check rejects blank
        // ids and non-positive positions without touching stored data.
        if (seriesId.isBlank() || posicaoMs <= 0L) return false

        val chave = gerarChaveEpisodio(seriesId, season, episodeNumber)

        val salvo = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(chave, posicaoMs)
            .commit()

        if (salvo) {
            salvarNaLista(
                context,
                EpisodioEmAndamento(
                    seriesId = seriesId,
                    episodeId = episodeId,
                    title = title,
                    season = season,
                    episodeNumber = episodeNumber,
                    streamUrl = streamUrl,
                    extension = extension,
                    posicaoMs = posicaoMs,
                    duracaoMs = duracaoMs
                )
            )
        }

        return salvo
    }

    /**
     * Only the series id is classified here, with no title. Returns 0 when blocked, blank or never
     * saved.
     */
    fun carregarEpisodio(context: Context, seriesId: String, season: Int, episodeNumber: Int): Long {
        if (!permitirSerie(context, seriesId)) return 0L
        if (seriesId.isBlank()) return 0L
        val chave = gerarChaveEpisodio(seriesId, season, episodeNumber)
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(chave, 0L)
    }

    /**
     * The completion flag uses its own key pattern, so removerEpisodio, which clears only the
     * position and list entry, leaves the flag in place.
     */
    fun marcarEpisodioConcluido(
        context: Context,
        seriesId: String,
        season: Int,
        episodeNumber: Int
    ) {
        if (!permitirSerie(context, seriesId)) return
        if (seriesId.isBlank()) return

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(
                gerarChaveEpisodioConcluido(seriesId, season, episodeNumber),
                true
            )
            .apply()
    }

    /**
     * Returns false both for a blocked series and for an episode never marked as concluded.
     */
    fun episodioFoiConcluido(
        context: Context,
        seriesId: String,
        season: Int,
        episodeNumber: Int
    ): Boolean {
        if (!permitirSerie(context, seriesId)) return false
        if (seriesId.isBlank()) return false

        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(
                gerarChaveEpisodioConcluido(seriesId, season, episodeNumber),
                false
            )
    }

    /**
     * For example, "42", 1, 3 gives "episodio_concluido_42_S1_E3".
     */
    private fun gerarChaveEpisodioConcluido(
        seriesId: String,
        season: Int,
        episodeNumber: Int
    ): String {
        return "episodio_concluido_${seriesId.trim()}_S${season}_E${episodeNumber}"
    }

    /**
     * Removes the position and the list entry but not the completion flag. The list match compares
     * the untrimmed seriesId, while the key uses the trimmed one.
     */
    fun removerEpisodio(context: Context, seriesId: String, season: Int, episodeNumber: Int) {
        if (seriesId.isBlank()) return
        val chave = gerarChaveEpisodio(seriesId, season, episodeNumber)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(chave)
            .commit()

        val lista = lerEpisodiosEmAndamento(context).filterNot {
            it.seriesId == seriesId && it.season == season && it.episodeNumber == episodeNumber
        }
        salvarListaCompleta(context, lista)
    }

    /**
     * When an entry has no "extension" field it reads back as "mp4". Malformed JSON yields an
     * empty list.
     */
    private fun lerEpisodiosEmAndamento(context: Context): List<EpisodioEmAndamento> {
        return try {
            val json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_EPISODIOS_ANDAMENTO, "[]") ?: "[]"
            val array = JSONArray(json)
            buildList {
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i) ?: continue
                    add(
                        EpisodioEmAndamento(
                            seriesId = obj.optString("seriesId"),
                            episodeId = obj.optString("episodeId"),
                            title = obj.optString("title"),
                            season = obj.optInt("season"),
                            episodeNumber = obj.optInt("episodeNumber"),
                            streamUrl = obj.optString("streamUrl"),
                            extension = obj.optString("extension", "mp4"),
                            posicaoMs = obj.optLong("posicaoMs"),
                            duracaoMs = obj.optLong("duracaoMs")
                        )
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Deduplicates on series, season and episode, puts the item first and keeps at most 20,
     * exactly like the movie list.
     */
    private fun salvarNaLista(context: Context, item: EpisodioEmAndamento) {
        val lista = lerEpisodiosEmAndamento(context).toMutableList()
        lista.removeAll {
            it.seriesId == item.seriesId &&
                    it.season == item.season &&
                    it.episodeNumber == item.episodeNumber
        }
        lista.add(0, item)

        salvarListaCompleta(context, lista.take(20))
    }

    private fun salvarListaCompleta(
        context: Context,
        lista: List<EpisodioEmAndamento>
    ) {
        val array = JSONArray()
        lista.forEach { item ->
            array.put(
                JSONObject().apply {
                    put("seriesId", item.seriesId)
                    put("episodeId", item.episodeId)
                    put("title", item.title)
                    put("season", item.season)
                    put("episodeNumber", item.episodeNumber)
                    put("streamUrl", item.streamUrl)
                    put("extension", item.extension)
                    put("posicaoMs", item.posicaoMs)
                    put("duracaoMs", item.duracaoMs)
                }
            )
        }

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_EPISODIOS_ANDAMENTO, array.toString())
            .commit()
    }

    /**
     * Entries that are not PERMITIDO, including those with no category data, are hidden from the
     * result but stay stored; only the permitir checks purge anything.
     */
    fun carregarFilmesEmAndamento(context: Context): List<FilmeEmAndamento> {
        return lerFilmesEmAndamento(context).filter {
            classificacao(
                context = context,
                tipo = CategoriasHistoricoManager.Tipo.FILMES,
                id = it.movieId,
                it.name
            ) == CategoriasHistoricoManager.Classificacao.PERMITIDO
        }
    }

    /**
     * Filters by series id and title, with the same hide-but-keep behaviour as the movie list.
     */
    fun carregarEpisodiosEmAndamento(context: Context): List<EpisodioEmAndamento> {
        return lerEpisodiosEmAndamento(context).filter {
            classificacao(
                context = context,
                tipo = CategoriasHistoricoManager.Tipo.SERIES,
                id = it.seriesId,
                it.title
            ) == CategoriasHistoricoManager.Classificacao.PERMITIDO
        }
    }

    /**
     * The movie is registered with CategoriasHistoricoManager under the current LoginData account
     * before it is classified and its metadata stored.
     */
    fun prepararFilme(context: Context, movie: Movie) {
        CategoriasHistoricoManager.registrarConteudo(
            LoginData.servidor,
            LoginData.usuario,
            CategoriasHistoricoManager.Tipo.FILMES,
            movie.id,
            movie.categoryId,
            movie.name,
            movie.genre
        )
        prepararConteudo(
            context = context,
            tipo = CategoriasHistoricoManager.Tipo.FILMES,
            id = movie.id,
            nome = movie.name
        )
    }

    /**
     * Nothing is registered here, so metadata is stored only if the series is already known in
     * memory or was saved earlier for this account.
     */
    fun prepararSerie(context: Context, seriesId: String, seriesName: String) {
        prepararConteudo(
            context = context,
            tipo = CategoriasHistoricoManager.Tipo.SERIES,
            id = seriesId,
            nome = seriesName
        )
    }

    /**
     * For example, "classificacao_v1_FILMES_42" for movie 42; movies and series with the same id
     * get distinct keys.
     */
    private fun chaveMetadata(tipo: CategoriasHistoricoManager.Tipo, id: String): String {
        return "classificacao_v1_${tipo.name}_$id"
    }

    // SHA-256 of the current server and user, so saved metadata is only reused by the same account
    private fun contaAtual(): String {
        val servidor = LoginData.servidor.trim().trimEnd('/')
        val usuario = LoginData.usuario.trim()
        // The length prefix keeps the server and user apart: ("ab", "c") becomes "2:abc" and ("a",
        // "bc") becomes "1:abc".
        val origem = "${servidor.length}:$servidor$usuario"
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(origem.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return hash
    }

    /**
     * Returns null when there is no entry, when the JSON is malformed, or when the data was saved
     * under another account hash. Switching accounts therefore hides metadata without deleting it.
     */
    private fun dadosSalvos(
        context: Context,
        tipo: CategoriasHistoricoManager.Tipo,
        id: String
    ): CategoriasHistoricoManager.DadosConteudo? {
        val json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(chaveMetadata(tipo, id), null) ?: return null

        return try {
            val obj = JSONObject(json)
            if (obj.optString("conta") != contaAtual()) return null
            CategoriasHistoricoManager.DadosConteudo(
                categoryId = obj.optString("categoryId"),
                name = obj.optString("name"),
                genre = obj.optString("genre")
            )
        } catch (e: Exception) {
            null
        }
    }

    // Adult names win first; otherwise classify by category data known in memory or saved for this account
    private fun classificacao(
        context: Context,
        tipo: CategoriasHistoricoManager.Tipo,
        id: String,
        vararg nomes: String
    ): CategoriasHistoricoManager.Classificacao {
        // A match on the names takes precedence over any category data.
        if (ParentalControlManager.isAdultContent(*nomes)) {
            return CategoriasHistoricoManager.Classificacao.ADULTO
        }

        // Data held in memory is preferred over saved metadata; with neither available the result
        // is DESCONHECIDO.
        val dados = CategoriasHistoricoManager.obterConteudo(tipo, id)
            ?: dadosSalvos(context, tipo, id)
            ?: return CategoriasHistoricoManager.Classificacao.DESCONHECIDO

        return CategoriasHistoricoManager.classificar(
            tipo,
            dados.categoryId,
            dados.name,
            dados.genre,
            *nomes
        )
    }

    /**
     * ADULTO content is purged, and only PERMITIDO content gets its metadata written, stamped with
     * the current account hash. When the data came from saved metadata, the same content is
     * rewritten under that hash.
     */
    private fun prepararConteudo(
        context: Context,
        tipo: CategoriasHistoricoManager.Tipo,
        id: String,
        nome: String
    ) {
        if (id.isBlank()) return

        val status = classificacao(context, tipo, id, nome)
        if (status == CategoriasHistoricoManager.Classificacao.ADULTO) {
            removerConteudoAdulto(context, tipo, id)
            return
        }

        // DESCONHECIDO and any other non-permitted status stop here without purging anything.
        if (status != CategoriasHistoricoManager.Classificacao.PERMITIDO) return

        val dados = CategoriasHistoricoManager.obterConteudo(tipo, id)
            ?: dadosSalvos(context, tipo, id)
            ?: return

        val json = JSONObject().apply {
            put("conta", contaAtual())
            put("categoryId", dados.categoryId)
            put("name", dados.name)
            put("genre", dados.genre)
        }

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(chaveMetadata(tipo, id), json.toString())
            .apply()
    }

    /**
     * The name defaults to empty, so callers that have no name classify by id and category data
     * only.
     */
    private fun permitirFilme(context: Context, id: String, nome: String = ""): Boolean {
        val status = classificacao(context, CategoriasHistoricoManager.Tipo.FILMES, id, nome)
        if (status == CategoriasHistoricoManager.Classificacao.ADULTO) {
            // Purging happens as a side effect of the check; a DESCONHECIDO result returns false
            // but leaves stored data untouched.
            removerConteudoAdulto(context, CategoriasHistoricoManager.Tipo.FILMES, id)
        }
        return status == CategoriasHistoricoManager.Classificacao.PERMITIDO
    }

    /**
     * This is the series counterpart of permitirFilme, with the same purge on ADULTO and the same
     * result for other statuses.
     */
    private fun permitirSerie(context: Context, id: String, titulo: String = ""): Boolean {
        val status = classificacao(context, CategoriasHistoricoManager.Tipo.SERIES, id, titulo)
        if (status == CategoriasHistoricoManager.Classificacao.ADULTO) {
            removerConteudoAdulto(context, CategoriasHistoricoManager.Tipo.SERIES, id)
        }
        return status == CategoriasHistoricoManager.Classificacao.PERMITIDO
    }

    /**
     * Removes the metadata key along with every stored trace of the content: positions, and for
     * series also completion flags and list entries.
     */
    private fun removerConteudoAdulto(
        context: Context,
        tipo: CategoriasHistoricoManager.Tipo,
        id: String
    ) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit().remove(chaveMetadata(tipo, id))

        if (tipo == CategoriasHistoricoManager.Tipo.FILMES) {
            // The metadata and position removals go into a single apply, and the list is rewritten
            // only when an entry was actually dropped.
            editor.remove(PREFIX_FILME + id).apply()
            val atuais = lerFilmesEmAndamento(context)
            val filtrados = atuais.filterNot { it.movieId == id }
            if (filtrados.size != atuais.size) salvarListaFilmes(context, filtrados)
            return
        }

        // Both prefixes end in "_S", so purging series "4" does not match the keys of series "42",
        // such as "episodio_42_S1_E3".
        val prefixoEpisode = PREFIX_EPISODIO + id.trim() + "_S"
        val prefixoConcluido = "episodio_concluido_${id.trim()}_S"
        // The keys are read from a snapshot of the whole file and removed through the same editor
        // that already holds the metadata removal.
        prefs.all.keys
            .filter { it.startsWith(prefixoEpisode) || it.startsWith(prefixoConcluido) }
            .forEach { editor.remove(it) }
        editor.apply()

        val atuais = lerEpisodiosEmAndamento(context)
        // The list match compares the untrimmed id, while the key prefixes use the trimmed one.
        val filtrados = atuais.filterNot { it.seriesId == id }
        if (filtrados.size != atuais.size) salvarListaCompleta(context, filtrados)
    }
}
