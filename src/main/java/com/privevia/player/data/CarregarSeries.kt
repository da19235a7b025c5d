/*
 * Fetches the series list for one category through the same player_api request flow as the movie
 * loader, builds a Series from each JSON entry, and registers each one with
 * CategoriasHistoricoManager before returning. It also normalizes the release date and fills in
 * the year from that date when the year is missing.
 */
package com.privevia.player.data

import com.privevia.player.domain.Series
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray

fun carregarSeries(categoryId: String): List<Series> {

    val servidor = LoginData.servidor.trim().trimEnd('/')
    val usuario = LoginData.usuario.trim()
    val senha = LoginData.senha.trim()

    // The action is get_series, and only the credentials are URL-encoded, not categoryId.
    val urlString =
        "$servidor/player_api.php?username=${URLEncoder.encode(usuario, "UTF-8")}&password=${URLEncoder.encode(senha, "UTF-8")}&action=get_series&category_id=$categoryId"

    val connection =
        (URL(urlString).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
        }

    try {

        // HTTP error statuses throw here, and non-array bodies throw at JSONArray, so the caller
        // gets an exception instead of a partial list.
        val response =
            connection.inputStream.bufferedReader().use { it.readText() }

        val json = JSONArray(response)

        val series = mutableListOf<Series>()

        for (i in 0 until json.length()) {

            val obj = json.getJSONObject(i)
            val id = obj.optString("series_id")
            val nome = obj.optString("name")
            val capa = obj.optString("cover")
            val categoria = obj.optString("category_id")
            val plot = obj.optString("plot")
            val genre = obj.optString("genre")
            val rating = obj.optString("rating")
            // The camelCase key is read first, and the snake_case key is used only when the first
            // is blank.
            var releaseDate = obj.optString("releaseDate")
            if (releaseDate.isBlank()) {
                releaseDate = obj.optString("release_date")
            }
            var year = obj.optString("year")

            // Lógica para preencher 'year' a partir de 'releaseDate' se 'year' estiver em branco ou for "0"
            if (year.isBlank() || year == "0") {
                // The length check keeps a short date from producing a partial year. For example,
                // releaseDate "2019-05-10" with year "0" gives "2019", while releaseDate "" leaves
                // year as it was.
                if (releaseDate.length >= 4) {
                    year = releaseDate.take(4) // Extrai os primeiros 4 caracteres (o ano)
                }
            }

            // The first four arguments are positional, so their order (id, name, cover, category)
            // must match the Series constructor.
            series.add(
                Series(
                    id,
                    nome,
                    capa,
                    categoria,
                    plot = plot,
                    year = year,
                    genre = genre,
                    rating = rating,
                    releaseDate = releaseDate
                )
            )
        }

        // REGISTRA AUTOMATICAMENTE AO CARREGAR SÉRIES
        for (serie in series) {
            // Same registration as for movies, tagged Tipo.SERIES and keyed by the trimmed
            // servidor and usuario.
            CategoriasHistoricoManager.registrarConteudo(
                servidor = servidor,
                usuario = usuario,
                tipo = CategoriasHistoricoManager.Tipo.SERIES,
                id = serie.id,
                categoryId = serie.categoryId,
                name = serie.name,
                genre = serie.genre
            )
        }

        return series

    } finally {
        // Disconnects on success and on every exception.
        connection.disconnect()
    }
}
