/*
 * Runs IPTV panel requests on the IO dispatcher behind one singleton. Authentication and
 * live-channel listing are done here with HttpURLConnection against player_api.php, while
 * categories, EPG, movies and series are passed to same-named package-level functions. Server URL
 * and credentials are read from the shared LoginData at each call, and a successful autenticar
 * writes the account expiry back into LoginData. decodificarTextoEpg applies a heuristic Base64
 * decoding to EPG text.
 */
package com.privevia.player.data

import android.net.Uri
import android.util.Base64
import com.privevia.player.domain.Category
import com.privevia.player.domain.Channel
import com.privevia.player.domain.EpgProgram
import com.privevia.player.domain.Episode
import com.privevia.player.domain.Movie
import com.privevia.player.domain.Series
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object IptvApiService {

    data class ServidorAutomatico(
        val url   : String,
        val nome  : String,
        val vencimento: Long
    )

    /**
     * Discovery outcome: callers test servidor for null, and mensagemErro carries the reason when
     * it is absent.
     */
    data class ResultadoDescoberta(
        val servidor: ServidorAutomatico? = null,
        val mensagemErro: String = ""
    )

    /**
     * Keeps only the server, so any failure becomes null and the error message is lost.
     */
    suspend fun consultarServidorAutomatico(usuario: String, senha: String): ServidorAutomatico? {
        return consultarServidorAutomaticoDetalhado(usuario, senha).servidor
    }

    suspend fun consultarServidorAutomaticoDetalhado(usuario: String, senha: String): ResultadoDescoberta =
        withContext(Dispatchers.IO) {
            // The blocking lookup runs on Dispatchers.IO so callers can invoke this from the main
            // thread.
            ConsultarServidorAutomaticoDetalhado(usuario, senha).consultar()
        }

    // ─── AUTH ─────────────────────────────────────────────────────────────────

    suspend fun autenticar(): Boolean = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            val base = LoginData.servidor.trim().trimEnd('/')
            val user = LoginData.usuario.trim()
            val pass = LoginData.senha.trim()
            // Credentials are URL-encoded so characters such as & or spaces cannot break the query
            // string.
            val url  = URL("$base/player_api.php?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}")
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod  = "GET"
                connectTimeout = 10_000
                readTimeout    = 10_000
            }
            if (conn.responseCode !in 200..299) return@withContext false
            val json = conn.inputStream.bufferedReader().use { it.readText() }
            val obj  = JSONObject(json)
            // A response without a user_info object counts as a failed login.
            val user_info = obj.optJSONObject("user_info") ?: return@withContext false
            // Only the integer 1 means authenticated; a missing field defaults to 0.
            val auth = user_info.optInt("auth", 0) == 1
            if (auth) {
                // Vencimento não numérico vira 0
                val exp = user_info.optString("exp_date")
                // For example, "1735689600" is stored as is, while a missing field (optString
                // gives "") or "null" stores 0.
                LoginData.dataVencimento = exp.toLongOrNull() ?: 0L
            }
            auth
        } catch (e: Exception) {
            // Network and JSON errors return false, so the caller cannot tell them apart from
            // rejected credentials.
            false
        } finally {
            // Runs on every path, including the early returns inside the try.
            conn?.disconnect()
        }
    }

    // ─── CATEGORIAS ───────────────────────────────────────────────────────────

    suspend fun carregarCategorias(): List<Category> =
        withContext(Dispatchers.IO) {
            // Fully qualified because an unqualified call would resolve to this member and
            // recurse.
            com.privevia.player.data.carregarCategorias()
        }

    // ─── CANAIS ───────────────────────────────────────────────────────────────

    suspend fun carregarCanais(categoryId: String): List<Channel> =
        withContext(Dispatchers.IO) {
            val base = LoginData.servidor.trim().trimEnd('/')
            val usuario  = LoginData.usuario.trim()
            val senha    = LoginData.senha.trim()
            val url  = URL("$base/player_api.php?username=${URLEncoder.encode(usuario, "UTF-8")}&password=${URLEncoder.encode(senha, "UTF-8")}&action=get_live_streams&category_id=$categoryId")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod  = "GET"
            conn.connectTimeout = 10_000
            conn.readTimeout    = 10_000
            // No exception is caught here, so I/O errors, error statuses and malformed JSON reach
            // the caller; finally only releases the connection.
            try {
                val json  = conn.inputStream.bufferedReader().use { it.readText() }
                val array = JSONArray(json)
                val lista = mutableListOf<Channel>()
                for (i in 0 until array.length()) {
                    val obj      = array.getJSONObject(i)
                    val streamId = obj.optString("stream_id")
                    lista += Channel(
                        id         = streamId,
                        name       = obj.optString("name"),
                        logoUrl    = obj.optString("stream_icon"),
                        streamUrl  = "${base}/live/${Uri.encode(usuario)}/${Uri.encode(senha)}/${streamId}.ts",
                        category  = obj.optString("category_id")
                    )
                }
                lista
            } finally {
                conn.disconnect()
            }
        }

    // ─── EPG ──────────────────────────────────────────────────────────────────

    suspend fun carregarEpg(streamId: String): List<EpgProgram> =
        withContext(Dispatchers.IO) {
            com.privevia.player.data.carregarEpg(streamId)
        }

    /**
     * Returns decoded text only when the input looks like Base64 and decodes to mostly printable
     * text; otherwise the input is returned unchanged. "SGVsbG8gV29ybGQ=" has 16 characters (a
     * multiple of 4) and a valid alphabet, and decodes to "Hello World" with readability 1.0, so
     * it is decoded. "News" is shorter than 8, so it is returned unchanged.
     */
    internal fun decodificarTextoEpg(texto: String): String {
        if (texto.isBlank()) return ""
        return try {
            if (texto.length >= 8 && texto.length % 4 == 0 && texto.matches(Regex("^[A-Za-z0-9+/]+={0,2}$"))) {
                val decodificado = String(Base64.decode(texto, Base64.DEFAULT), Charsets.UTF_8).trim()
                // Fraction of non-control characters; coerceAtLeast(1) avoids dividing by zero
                // when the decoded text is empty.
                val legivel = decodificado.count { !it.isISOControl() }.toFloat() / decodificado.length.coerceAtLeast(1)
                if (decodificado.isNotBlank() && legivel > 0.85f) decodificado else texto
            } else {
                texto
            }
        } catch (e: Exception) {
            // Base64.decode throws on invalid input, which falls back to the original text.
            texto
        }
    }

    // ─── VOD / FILMES ─────────────────────────────────────────────────────────

    suspend fun carregarCategoriasFilmes(): List<Category> =
        withContext(Dispatchers.IO) { com.privevia.player.data.carregarCategoriasFilmes() }

    /**
     * Like the other VOD and series wrappers, this moves a package-level loader onto the IO
     * dispatcher.
     */
    suspend fun carregarFilmes(categoryId: String): List<Movie> =
        withContext(Dispatchers.IO) { com.privevia.player.data.carregarFilmes(categoryId) }

    suspend fun carregarDetalhesFilme(movie: Movie): Movie =
        withContext(Dispatchers.IO) { com.privevia.player.data.carregarDetalhesFilme(movie) }

    // ─── SÉRIES ───────────────────────────────────────────────────────────────

    suspend fun carregarCategoriasSeries(): List<Category> =
        withContext(Dispatchers.IO) { com.privevia.player.data.carregarCategoriasSeries() }

    suspend fun carregarSeries(categoryId: String): List<Series> =
        withContext(Dispatchers.IO) { com.privevia.player.data.carregarSeries(categoryId) }

    suspend fun carregarDetalhesSerie(serie: Series): Series =
        withContext(Dispatchers.IO) { com.privevia.player.data.carregarDetalhesSerie(serie) }

    /**
     * Episodes are looked up by series id alone, without the Series object used for details.
     */
    suspend fun carregarEpisodiosSerie(seriesId: String): List<Episode> =
        withContext(Dispatchers.IO) { com.privevia.player.data.carregarEpisodiosSerie(seriesId) }

}
