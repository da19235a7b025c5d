/*
 * Enriches a Movie with details from the server's get_vod_info action, running on the IO
 * dispatcher with LoginData's credentials. Plot, genre, duration, year and rating are read from
 * the response's info object, and each blank value falls back to the field already on the movie.
 * The result is a copy, so the argument is left unchanged.
 */
package com.privevia.player.data

import com.privevia.player.domain.Movie
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun carregarDetalhesFilme(movie: Movie): Movie = withContext(Dispatchers.IO) {

    val servidor = LoginData.servidor.trim().trimEnd('/')

    val url =
        "$servidor/player_api.php" +
                "?username=${URLEncoder.encode(LoginData.usuario.trim(), "UTF-8")}" +
                "&password=${URLEncoder.encode(LoginData.senha.trim(), "UTF-8")}" +
                "&action=get_vod_info" +
                "&vod_id=${movie.id}"

    val conexao = URL(url).openConnection() as HttpURLConnection
    conexao.requestMethod = "GET"
    conexao.connectTimeout = 10_000
    conexao.readTimeout = 10_000

    try {
        val resposta = conexao.inputStream.bufferedReader().use { it.readText() }

        val root = JSONObject(resposta)
        // A missing or non-object info returns the input movie unchanged; finally still
        // disconnects.
        val info = root.optJSONObject("info") ?: return@withContext movie

        val plot = info.optString("plot")
        val genre = info.optString("genre")
        val duration = info.optString("duration")
        var year = info.optString("year")
        // Sem ano válido: usa os 4 primeiros caracteres da data de lançamento
        if (year.isBlank() || year == "0") {
            val releaseDate = info.optString("releasedate")
            if (releaseDate.length >= 4) {
                // E.g. "2014-11-05" gives "2014"; a date under four characters leaves year as it
                // was, so "0" survives into the copy because it is not blank.
                year = releaseDate.take(4)
            }
        }
        val rating = info.optString("rating")

        // optString yields "" for missing keys; those fields keep the movie's earlier values.
        movie.copy(
            plot = plot.ifBlank { movie.plot },
            genre = genre.ifBlank { movie.genre },
            duration = duration.ifBlank { movie.duration },
            year = year.ifBlank { movie.year },
            rating = rating.ifBlank { movie.rating }
        )
    } finally {
        // Runs on every path, including the early return when info is absent.
        conexao.disconnect()
    }
}
