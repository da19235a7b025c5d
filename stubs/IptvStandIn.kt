// Stand-in for the IPTV server (the player_api.php protocol the app's loaders speak), on 127.0.0.1 at a
// free port. Every answer is computed from the catalogue file stubs/catalogo.json (or the path given in
// -Dstubs.catalogo): account check, categories, lists filtered by category, look-ups by id, EPG titles in
// Base64 as on the wire, and stream paths that serve bytes for a known id.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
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
        servidor.start()
    }

    fun parar() = servidor.stop(0)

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
        val conhecido = partes.size == 4 && partes[1] == usuario && partes[2] == senha && when (partes[0]) {
            "live" -> acharPor("live_streams", "stream_id", id) != null
            "movie" -> acharPor("vod_streams", "stream_id", id) != null
            "series" -> episodios().any { it.optString("id") == id }
            else -> false
        }
        if (!conhecido) return enviar(troca, 404, "")
        val bytes = ByteArray(188 * 64) { (it % 188).toByte() }
        troca.sendResponseHeaders(200, bytes.size.toLong())
        troca.responseBody.write(bytes)
    }

    private fun acao(q: Map<String, String>): Any? = when (q["action"]) {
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
