// Stand-in for the IPTV server (the player_api.php protocol the app's loaders speak), on 127.0.0.1 at a
// free port. Every answer is computed from the catalogue file stubs/catalogo.json (or the path given in
// -Dstubs.catalogo): account check, categories, lists filtered by category, look-ups by id, EPG titles in
// Base64 as on the wire, and stream paths that serve, for a known id, a WAV of silence (G.711 µ-law, 8000
// bytes a second) as long as the item: a movie's duration, EPISODIO_S for an episode, CANAL_S for a channel.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class IptvStandIn(arquivo: File = File(System.getProperty("stubs.catalogo") ?: "../stubs/catalogo.json")) {
    val catalogo = JSONObject(arquivo.readText())
    val usuario: String = catalogo.getString("usuario")
    val senha: String = catalogo.getString("senha")
    /** Every path and query received, in order. */
    val pedidos = CopyOnWriteArrayList<String>()
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${servidor.address.port}"

    init {
        servidor.createContext("/") { troca -> try { responder(troca) } finally { troca.close() } }
        // A stream the player holds open keeps its thread; player_api.php answers on the others.
        servidor.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        servidor.start()
    }

    fun parar() = servidor.stop(0)

    companion object {
        const val EPISODIO_S = 20 * 60L
        const val CANAL_S = 6 * 3600L
    }

    private fun responder(troca: HttpExchange) {
        val caminho = troca.requestURI.path
        pedidos += caminho + (troca.requestURI.rawQuery?.let { "?$it" } ?: "")
        if (caminho == "/player_api.php") {
            val q = parametros(troca.requestURI.rawQuery)
            if (q["username"] != usuario || q["password"] != senha) {
                return enviar(troca, 200, JSONObject().put("user_info", JSONObject().put("auth", 0)).toString())
            }
            val corpo = acao(q) ?: return enviar(troca, 404, "")
            return enviar(troca, 200, corpo.toString())
        }
        // /live|movie|series/<user>/<pass>/<id>.<ext>
        val partes = caminho.trim('/').split('/')
        val id = partes.getOrNull(3)?.substringBefore('.')
        val conhecido = partes.size == 4 && partes[1] == usuario && partes[2] == senha
        val segundos = when (partes[0].takeIf { conhecido }) {
            "live" -> acharPor("live_streams", "stream_id", id)?.let { CANAL_S }
            "movie" -> acharPor("vod_streams", "stream_id", id)?.let { filme ->
                filme.optString("duration").split(':').fold(0L) { total, parte -> total * 60 + (parte.toLongOrNull() ?: 0L) }
            }
            "series" -> episodios().firstOrNull { it.optString("id") == id }?.let { EPISODIO_S }
            else -> null
        } ?: return enviar(troca, 404, "")
        enviarAudio(troca, segundos)
    }

    /** The WAV, written in one-second chunks. */
    private fun enviarAudio(troca: HttpExchange, segundos: Long) {
        val dados = segundos * 8000
        val cabecalho = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt((36 + dados).toInt()).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(7).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(dados.toInt()).array()
        troca.responseHeaders.add("Content-Type", "audio/wav")
        troca.sendResponseHeaders(200, 44 + dados)
        troca.responseBody.write(cabecalho)
        val silencio = ByteArray(8000) { 0xFF.toByte() }
        var resta = dados
        while (resta > 0) {
            val n = minOf(resta, silencio.size.toLong()).toInt()
            troca.responseBody.write(silencio, 0, n)
            resta -= n
        }
    }

    private fun acao(q: Map<String, String>): Any? = when (q["action"]) {
        // The account answer carries only auth, username, status and exp_date, and server_info
        // only url. A real Xtream-style panel also sends fields such as max_connections and the
        // server's port and time zone.
        null -> JSONObject()
            .put("user_info", JSONObject().put("auth", 1).put("username", usuario).put("status", "Active").put("exp_date", catalogo.getString("exp_date")))
            .put("server_info", JSONObject().put("url", "127.0.0.1"))
        "get_live_categories" -> catalogo.getJSONArray("live_categories")
        "get_vod_categories" -> catalogo.getJSONArray("vod_categories")
        "get_series_categories" -> catalogo.getJSONArray("series_categories")
        "get_live_streams" -> filtrar("live_streams", q["category_id"], "epg")
        "get_vod_streams" -> filtrar("vod_streams", q["category_id"])
        "get_series" -> filtrar("series", q["category_id"], "episodes")
        "get_vod_info" -> acharPor("vod_streams", "stream_id", q["vod_id"])?.let { filme ->
            JSONObject().put("info", JSONObject(filme, arrayOf("plot", "genre", "duration", "year", "rating")).put("releasedate", filme.optString("year")))
                .put("movie_data", JSONObject(filme, arrayOf("stream_id", "name", "container_extension")))
        }
        "get_series_info" -> acharPor("series", "series_id", q["series_id"])?.let { serie ->
            JSONObject().put("info", JSONObject(serie, arrayOf("name", "plot", "genre", "rating", "releaseDate", "year")))
                .put("episodes", serie.getJSONObject("episodes"))
        }
        "get_short_epg" -> acharPor("live_streams", "stream_id", q["stream_id"])?.let { canal -> JSONObject().put("epg_listings", epg(canal, q["limit"]?.toIntOrNull() ?: 4)) }
        else -> null
    }

    /** The channel's programmes laid end to end from the start of the current hour, titles in Base64. */
    private fun epg(canal: JSONObject, limite: Int): JSONArray {
        // The schedule is made up: it is anchored to the start of the current hour with each
        // programme's "minutos" from the catalogue. A real server reports the broadcast times.
        var inicio = System.currentTimeMillis() / 1000 / 3600 * 3600
        val lista = JSONArray()
        val programas = canal.optJSONArray("epg") ?: JSONArray()
        for (i in 0 until minOf(limite, programas.length())) {
            val programa = programas.getJSONObject(i)
            val fim = inicio + programa.getLong("minutos") * 60
            lista.put(
                JSONObject()
                    .put("title", Base64.getEncoder().encodeToString(programa.getString("title").toByteArray()))
                    .put("start_timestamp", inicio.toString())
                    .put("stop_timestamp", fim.toString())
            )
            inicio = fim
        }
        return lista
    }

    private fun filtrar(lista: String, categoria: String?, vararg ocultos: String): JSONArray {
        val saida = JSONArray()
        val itens = catalogo.getJSONArray(lista)
        for (i in 0 until itens.length()) {
            val item = itens.getJSONObject(i)
            if (categoria != null && item.optString("category_id") != categoria) continue
            saida.put(JSONObject(item.toString()).also { copia -> ocultos.forEach { copia.remove(it) } })
        }
        return saida
    }

    private fun acharPor(lista: String, chave: String, valor: String?): JSONObject? {
        val itens = catalogo.getJSONArray(lista)
        return (0 until itens.length()).map { itens.getJSONObject(it) }.firstOrNull { it.optString(chave) == valor }
    }

    private fun episodios(): List<JSONObject> {
        val series = catalogo.getJSONArray("series")
        return (0 until series.length()).flatMap { i ->
            val porTemporada = series.getJSONObject(i).getJSONObject("episodes")
            porTemporada.keys().asSequence().toList().flatMap { t ->
                val lista = porTemporada.getJSONArray(t)
                (0 until lista.length()).map { lista.getJSONObject(it) }
            }
        }
    }

    private fun parametros(query: String?): Map<String, String> =
        query.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun enviar(troca: HttpExchange, codigo: Int, corpo: String) {
        val bytes = corpo.toByteArray()
        troca.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        troca.sendResponseHeaders(codigo, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) troca.responseBody.write(bytes)
    }
}
