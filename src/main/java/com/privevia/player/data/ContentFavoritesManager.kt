/*
 * Persists favorite movies and series as JSON array strings under two keys of one private
 * SharedPreferences file. Every change loads the whole list, edits it in memory and writes the
 * whole list back. Adding removes any entry with the same id and puts the item first, so each list
 * stays newest-first with unique ids. Reading turns unparseable data into an empty list, and
 * limparTudo wipes both lists at once.
 */
package com.privevia.player.data

import android.content.Context
import com.privevia.player.domain.Movie
import com.privevia.player.domain.Series
import org.json.JSONArray
import org.json.JSONObject

object ContentFavoritesManager {
    /**
     * One preferences file holds both lists, which is why limparTudo clears them together.
     */
    private const val PREFS = "izy_content_favorites"
    private const val KEY_MOVIES = "favorite_movies"
    private const val KEY_SERIES = "favorite_series"

    /**
     * Parses the full stored list on every call, so the cost grows with the number of favorites.
     */
    fun isFilmeFavorito(context: Context, movieId: String): Boolean {
        return carregarFilmes(context).any { it.id == movieId }
    }

    fun adicionarFilme(context: Context, movie: Movie) {
        // Example: stored [B, A] plus A again gives [A, B], moving A to the front without
        // duplicating it.
        val atualizados = carregarFilmes(context)
            .filterNot { it.id == movie.id }
            .let { listOf(movie) + it }
        salvarFilmes(context, atualizados)
    }

    fun removerFilme(context: Context, movieId: String) {
        // Removing an id that is not stored rewrites the same list unchanged.
        salvarFilmes(context, carregarFilmes(context).filterNot { it.id == movieId })
    }

    fun carregarFilmes(context: Context): List<Movie> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key falls back to "[]", so first use yields an empty list.
        val json = prefs.getString(KEY_MOVIES, "[]") ?: "[]"
        return try {
            val array = JSONArray(json)
            buildList {
                for (index in 0 until array.length()) {
                    // Array elements that are not JSON objects are skipped rather than failing the
                    // whole load.
                    val item = array.optJSONObject(index) ?: continue
                    // optString returns an empty string for absent fields, so entries saved
                    // without some field still load.
                    add(
                        Movie(
                            id = item.optString(""),
                            name = item.optString("name"),
                            posterUrl = item.optString("posterUrl"),
                            streamUrl = item.optString("streamUrl"),
                            categoryId = item.optString("categoryId"),
                            plot = item.optString("plot"),
                            year = item.optString("year"),
                            genre = item.optString("genre"),
                            rating = item.optString("rating"),
                            duration = item.optString("duration")
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // Any parse failure discards the whole list; a later add then saves a list holding
            // only the new item.
            emptyList()
        }
    }

    private fun salvarFilmes(context: Context, filmes: List<Movie>) {
        // The keys written here must match those read in carregarFilmes, or saved fields come back
        // empty.
        val array = JSONArray()
        filmes.forEach { movie ->
            array.put(
                JSONObject()
                    .put("", movie.id)
                    .put("name", movie.name)
                    .put("posterUrl", movie.posterUrl)
                    .put("streamUrl", movie.streamUrl)
                    .put("categoryId", movie.categoryId)
                    .put("plot", movie.plot)
                    .put("year", movie.year)
                    .put("genre", movie.genre)
                    .put("rating", movie.rating)
                    .put("duration", movie.duration)
            )
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate reload in the same process already sees the new list.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MOVIES, array.toString())
            .apply()
    }

    fun isSerieFavorita(context: Context, seriesId: String): Boolean {
        return carregarSeries(context).any { it.id == seriesId }
    }

    /**
     * Same newest-first, unique-id rule as adicionarFilme.
     */
    fun adicionarSerie(context: Context, series: Series) {
        val atualizadas = carregarSeries(context)
            .filterNot { it.id == series.id }
            .let { listOf(series) + it }
        salvarSeries(context, atualizadas)
    }

    fun removerSerie(context: Context, seriesId: String) {
        salvarSeries(context, carregarSeries(context).filterNot { it.id == seriesId })
    }

    fun carregarSeries(context: Context): List<Series> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Series entries carry releaseDate and have no streamUrl or duration, unlike movies.
        val json = prefs.getString(KEY_SERIES, "[]") ?: "[]"
        return try {
            val array = JSONArray(json)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    add(
                        Series(
                            id = item.optString(""),
                            name = item.optString("name"),
                            posterUrl = item.optString("posterUrl"),
                            categoryId = item.optString("categoryId"),
                            plot = item.optString("plot"),
                            year = item.optString("year"),
                            genre = item.optString("genre"),
                            rating = item.optString("rating"),
                            releaseDate = item.optString("releaseDate")
                        )
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Field keys must stay in step with carregarSeries, just as for movies.
     */
    private fun salvarSeries(context: Context, series: List<Series>) {
        val array = JSONArray()
        series.forEach { serie ->
            array.put(
                JSONObject()
                    .put("", serie.id)
                    .put("name", serie.name)
                    .put("posterUrl", serie.posterUrl)
                    .put("categoryId", serie.categoryId)
                    .put("plot", serie.plot)
                    .put("year", serie.year)
                    .put("genre", serie.genre)
                    .put("rating", serie.rating)
                    .put("releaseDate", serie.releaseDate)
            )
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SERIES, array.toString())
            .apply()
    }

    /**
     * Clears every key in this preferences file, removing both movie and series favorites.
     */
    fun limparTudo(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }
}
