/*
 * Requests the short EPG for one stream from player_api.php on the IO dispatcher and turns
 * "epg_listings" into EpgProgram items sorted by start time. Every failure path returns an empty
 * list rather than throwing: a non-2xx status, a blank body, a missing array or any exception.
 * Entries whose decoded title is blank, or whose start or stop timestamp is not positive, are
 * skipped.
 */
package com.privevia.player.data

import com.privevia.player.domain.EpgProgram
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun carregarEpg(
    streamId: String
): List<EpgProgram> {
    return withContext(Dispatchers.IO) {

        var conexao: HttpURLConnection? = null

        try {

            val servidor = LoginData.servidor.trim().trimEnd('/')

            val url =
                "$servidor/player_api.php" +
                "?username=${URLEncoder.encode(LoginData.usuario.trim(), "UTF-8")}" +
                "&password=${URLEncoder.encode(LoginData.senha.trim(), "UTF-8")}" +
                "&action=get_short_epg" +
                "&stream_id=$streamId" +
                "&limit=6"

            conexao =
                URL(url).openConnection() as HttpURLConnection

            conexao.requestMethod = "GET"
            conexao.connectTimeout = 8000
            conexao.readTimeout = 8000

            // Reading responseCode sends the request. Checking it first avoids reading the stream
            // of an error response.
            if (conexao.responseCode !in 200..299) {
                return@withContext emptyList()
            }

            val json =
                conexao.inputStream
                    .bufferedReader()
                    .use { it.readText() }

            if (json.isBlank()) {
                return@withContext emptyList()
            }

            val obj = JSONObject(json)

            val arr =
                obj.optJSONArray("epg_listings")
                    ?: return@withContext emptyList()

            val lista = mutableListOf<EpgProgram>()

            for (i in 0 until arr.length()) {

                // Elements that are not JSON objects are skipped instead of failing the whole
                // list.
                val item =
                    arr.optJSONObject(i) ?: continue

                val tituloBase64 =
                    item.optString("title")

                // Decoding happens before the blank check, so a title that decodes to an empty
                // string drops the entry.
                val titulo =
                    IptvApiService.decodificarTextoEpg(tituloBase64)

                // A missing or non-numeric value becomes 0 here, which the check below treats as
                // invalid.
                val inicio =
                    item.optLong(
                        "start_timestamp",
                        0L
                    )

                val fim =
                    item.optLong(
                        "stop_timestamp",
                        0L
                    )

                // For example, an entry with title "News", start 1700 and stop 0 is dropped
                // because stop is not positive.
                if (
                    titulo.isNotBlank() &&
                    inicio > 0 &&
                    fim > 0
                ) {
                    lista.add(
                        EpgProgram(
                            titulo = titulo,
                            inicio = inicio,
                            fim = fim
                        )
                    )
                }
            }

            // Sorting by start time orders the programmes no matter what order the server listed
            // them in.
            lista.sortedBy { it.inicio }

        } catch (_: Exception) {

            emptyList()

        } finally {

            conexao?.disconnect()

        }
    }
}
