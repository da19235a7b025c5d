/*
 * Fetches the movie list for one category from the server stored in LoginData, turns each JSON
 * entry into a Movie with a playable stream URL, and passes every movie to
 * CategoriasHistoricoManager before returning the list. The call does blocking network I/O, so
 * LoginData must be filled first and the caller must run it off the Android main thread.
 */
package com.privevia.player.data

import android.net.Uri
import com.privevia.player.domain.Movie
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray

fun carregarFilmes(categoryId: String): List<Movie> {

    val servidor = LoginData.servidor.trim().trimEnd('/')
    val usuario = LoginData.usuario.trim()
    val senha = LoginData.senha.trim()

    // Credentials are form-encoded for the query string, but categoryId is inserted exactly as
    // given.
    val urlString =
        "$servidor/player_api.php?username=${URLEncoder.encode(usuario, "UTF-8")}&password=${URLEncoder.encode(senha, "UTF-8")}&action=get_vod_streams&category_id=$categoryId"

    val connection =
        (URL(urlString).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Each limit is 10 000 ms, and a timeout reaches the caller as an exception.
            connectTimeout = 10000
            readTimeout = 10000
        }

    try {

        // inputStream throws for HTTP status 400 and up, so error responses propagate as
        // exceptions while the finally block still disconnects.
        val response =
            connection.inputStream.bufferedReader().use { it.readText() }

        // The body must be a top-level JSON array. Anything else makes JSONArray throw, and an
        // empty array yields an empty list.
        val json = JSONArray(response)

        val filmes = mutableListOf<Movie>()

        for (i in 0 until json.length()) {
            val obj = json.getJSONObject(i)

            // optString returns a default instead of throwing, so a missing field never aborts the
            // whole list.
            val plot = obj.optString("plot")
            val year = obj.optString("year")
            val genre = obj.optString("genre")
            val rating = obj.optString("rating")
            val duration = obj.optString("duration")
            val streamId = obj.optString("stream_id")
            val titulo = obj.optString("name")
            val imagem = obj.optString("stream_icon")
            val categoria = obj.optString("category_id")
            
            // Builds servidor/movie/user/pass/id.ext, with Uri.encode escaping the credentials for
            // the path. For example, stream_id 123 with no container_extension key gives
            // ".../123.mp4".
            val urlFilme = "$servidor/movie/${Uri.encode(usuario)}/${Uri.encode(senha)}/$streamId.${obj.optString("container_extension", "mp4")}"

            filmes.add(
                Movie(
                    id = streamId,
                    name = titulo,
                    posterUrl = imagem,
                    streamUrl = urlFilme,
                    categoryId = categoria,
                    plot = plot,
                    year = year,
                    genre = genre,
                    rating = rating,
                    duration = duration
                )
            )
        }

        // REGISTRA AUTOMATICAMENTE AO CARREGAR FILMES
        for (movie in filmes) {
            // Registration starts only after every entry has parsed, so a malformed entry means
            // nothing gets registered.
            CategoriasHistoricoManager.registrarConteudo(
                servidor = servidor,
                usuario = usuario,
                tipo = CategoriasHistoricoManager.Tipo.FILMES,
                id = movie.id,
                categoryId = movie.categoryId,
                name = movie.name,
                genre = movie.genre
            )
        }

        return filmes

    } finally {
        // Runs on both the return path and the exception path, which releases the connection
        // either way.
        connection.disconnect()
    }
}
