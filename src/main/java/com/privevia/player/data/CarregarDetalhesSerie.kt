/*
 * Fetches the details of one series from player_api.php with action get_series_info on the IO
 * dispatcher, using the server and credentials in LoginData, and merges them into the given
 * Series. Any exception or a missing "info" object returns the input series unchanged. A field the
 * server leaves blank keeps the series' current value.
 */
package com.privevia.player.data

import com.privevia.player.domain.Series
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun carregarDetalhesSerie(serie: Series): Series = withContext(Dispatchers.IO) {
    var conexao: HttpURLConnection? = null

    try {
        // The trailing slash is trimmed so that a server ending in "/" does not produce
        // "//player_api.php".
        val servidor = LoginData.servidor.trim().trimEnd('/')
        val url = "$servidor/player_api.php?username=${URLEncoder.encode(LoginData.usuario.trim(), "UTF-8")}&password=${URLEncoder.encode(LoginData.senha.trim(), "UTF-8")}&action=get_series_info&series_id=${serie.id}"

        conexao = URL(url).openConnection() as HttpURLConnection
        conexao.requestMethod = "GET"
        conexao.connectTimeout = 10000
        conexao.readTimeout = 10000

        // HttpURLConnection throws when inputStream is read on an error status, so HTTP failures
        // reach the catch below.
        val respostaJson = conexao.inputStream.bufferedReader().use { it.readText() }
        val infoObj = JSONObject(respostaJson).optJSONObject("info") ?: return@withContext serie

        val plot = infoObj.optString("plot")
        val genre = infoObj.optString("genre")
        val rating = infoObj.optString("rating")
        // The three key spellings are tried in order, and the first non-blank value wins.
        val releaseDate = infoObj.optString("releaseDate").ifBlank { infoObj.optString("release_date") }
            .ifBlank { infoObj.optString("releasedate") }
        // Sem ano válido, usa os quatro primeiros caracteres da data de lançamento
        val year = infoObj.optString("year").let { ano ->
            if ((ano.isBlank() || ano == "0") && releaseDate.length >= 4) releaseDate.take(4) else ano
        }

        // With copy, unfetched fields such as id stay as they were. Each ifBlank falls back
        // separately, so an empty plot keeps the old plot while a new genre still replaces the old
        // one.
        serie.copy(
            plot = plot.ifBlank { serie.plot },
            year = year.ifBlank { serie.year },
            genre = genre.ifBlank { serie.genre },
            rating = rating.ifBlank { serie.rating },
            releaseDate = releaseDate.ifBlank { serie.releaseDate }
        )
    } catch (e: Exception) {
        // Timeouts, HTTP errors and JSON parse errors all end here, so the caller never sees an
        // exception.
        serie
    } finally {
        conexao?.disconnect()
    }
}
