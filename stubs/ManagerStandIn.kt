// Stand-in for the account-lookup and update service (the app's "Manager", a sign-in service), HTTPS on
// 127.0.0.1:443 behind the code's own host names (stubs/hosts, -Djavax.net.ssl.trustStore). The login
// lookup answers the IPTV stand-in's account with its address and refuses other credentials; the update
// check answers from a settings file (stubs/atualizacao.json, or the file set in `atualizacao`); the
// device-activation endpoints are a licence check and always refuse.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class ManagerStandIn(private val iptv: IptvStandIn) {
    /** The update settings file answered by app-update.php. */
    @Volatile var atualizacao = File(System.getProperty("stubs.atualizacao") ?: "../stubs/atualizacao.json")
    private val servidor = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val senha = "changeit".toCharArray()
        val chaves = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("stubs.keystore")).use { load(it, senha) }
        }
        val gerente = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(chaves, senha) }
        servidor.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(gerente.keyManagers, null, null) })
        servidor.createContext("/") { troca -> try { responder(troca) } finally { troca.close() } }
        servidor.start()
    }

    fun parar() = servidor.stop(0)

    private fun responder(troca: HttpExchange) {
        when (troca.requestURI.path.substringAfterLast('/')) {
            "login-automatico.php" -> {
                val pedido = JSONObject(troca.requestBody.readBytes().decodeToString())
                if (pedido.optString("usuario") == iptv.usuario && pedido.optString("senha") == iptv.senha) {
                    enviar(
                        troca, 200,
                        JSONObject().put("success", true)
                            .put("server", JSONObject().put("url", iptv.url).put("name", "IPTV stand-in"))
                            .put("expires_at", iptv.catalogo.getString("exp_date").toLong())
                    )
                } else {
                    enviar(troca, 401, JSONObject().put("success", false).put("error", "invalid_credentials"))
                }
            }
            "app-update.php" -> {
                val config = JSONObject(atualizacao.readText())
                val resposta = JSONObject().put("success", true).put("update_available", config.getBoolean("update_available"))
                if (config.getBoolean("update_available")) resposta.put("update", config.getJSONObject("update"))
                enviar(troca, 200, resposta)
            }
            // register.php, device-config.php, unlink-device.php: the licence check refuses every device
            else -> enviar(troca, 403, JSONObject().put("success", false).put("error", "Dispositivo não autorizado."))
        }
    }

    private fun enviar(troca: HttpExchange, codigo: Int, corpo: JSONObject) {
        val bytes = corpo.toString().toByteArray()
        troca.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        troca.sendResponseHeaders(codigo, bytes.size.toLong())
        troca.responseBody.write(bytes)
    }
}
