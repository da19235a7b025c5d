/*
 * Fetches get_series_info for one series and flattens its "episodes" object, keyed by season
 * number, into a single Episode list. Each episode gets a direct stream URL built from the server,
 * the credentials, its id and its container extension. There is no catch, so network, HTTP and
 * JSON errors reach the caller. Only a missing "episodes" object yields an empty list. The result
 * is sorted by season, then by episode number.
 */
package com.privevia.player.data

import android.net.Uri
import com.privevia.player.domain.Episode
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun carregarEpisodiosSerie(seriesId: String): List<Episode> = withContext(Dispatchers.IO) {
    val servidor = LoginData.servidor.trim().trimEnd('/')
    val usuario = LoginData.usuario.trim()
    val senha = LoginData.senha.trim()

    val url = "$servidor/player_api.php?username=${URLEncoder.encode(usuario, "UTF-8")}&password=${URLEncoder.encode(senha, "UTF-8")}&action=get_series_info&series_id=$seriesId"

    val conexao = URL(url).openConnection() as HttpURLConnection
    conexao.requestMethod = "GET"
    conexao.connectTimeout = 10000
    conexao.readTimeout = 10000

    try {
        // Reading the stream sends the request. A failure here propagates to the caller, and the
        // finally block still disconnects.
        val resposta = conexao.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(resposta)

        val episodesObj = json.optJSONObject("episodes") ?: return@withContext emptyList()

        val lista = mutableListOf<Episode>()

        // The order of the keys is not relied on, so the list is sorted at the end.
        val temporadas = episodesObj.keys()
        while (temporadas.hasNext()) {
            val numTemporada = temporadas.next()
            // Season keys that do not parse as an integer are skipped together with their
            // episodes.
            val sNum = numTemporada.toIntOrNull() ?: continue

            val episodiosTemporada = episodesObj.optJSONArray(numTemporada) ?: continue

            for (i in 0 until episodiosTemporada.length()) {
                val epObj = episodiosTemporada.optJSONObject(i) ?: continue

                val epId = epObj.optString("id")
                // If episode_num is absent, the position is used instead. For example, the third
                // array element gets 3.
                val epNum = epObj.optInt("episode_num", i + 1)
                // A blank title becomes, for example, "Episódio 3".
                val epTitulo = epObj.optString("title").ifBlank { "Episódio $epNum" }
                val ext = epObj.optString("container_extension", "")

                val infoObj = epObj.optJSONObject("info")
                val plot = infoObj?.optString("plot") ?: ""

                // The credentials are path segments here, so Uri.encode is used instead of
                // URLEncoder. An empty extension leaves the URL ending in ".".
                val url = "$servidor/series/${Uri.encode(usuario)}/${Uri.encode(senha)}/$epId.$ext"

                lista.add(
                    Episode(
                        id = epId,
                        title = epTitulo,
                        season = sNum,
                        episodeNumber = epNum,
                        streamUrl = url,
                        extension = ext,
                        info = plot
                    )
                )
            }
        }

        // For example, season 1 episode 10 comes before season 2 episode 1, whatever order the
        // server sent the keys in.
        lista.sortedWith(compareBy<Episode> { it.season }.thenBy { it.episodeNumber })
    } finally {
        conexao.disconnect()
    }
}
