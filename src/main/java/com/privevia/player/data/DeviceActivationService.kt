/*
 * Handles device activation against a remote manager over HTTP. registrar posts the device id and
 * keeps the returned api_token in the shared apiToken field. consultarStatus and logout send that
 * token as a Bearer header, so one of them can only reach the network after registrar or
 * definirToken has set a token. aguardarAtivacao repeats consultarStatus every 5 seconds until its
 * callback asks it to stop. Each network call runs on Dispatchers.IO and turns exceptions into a
 * failed result. prepararDiagnostico flattens, shortens and masks bad response bodies before they
 * go into messages.
 */
package com.privevia.player.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Serviço de comunicação com o Manager.
 *
 * - registra dispositivo por device_id;
 * - recebe activation_code e api_token;
 * - consulta configuração autorizada usando Authorization: Bearer;
 * - mostra diagnóstico sem expor o token.
 */
object DeviceActivationService {

    /**
     * All three endpoints are built from this base: register.php, device-config.php and
     * unlink-device.php.
     */
    private const val BASE_URL = "https://activation.example/manager/api"
    /**
     * This value is used for both the connect timeout and the read timeout, so each of those
     * phases can wait up to 7000 ms.
     */
    private const val TIMEOUT_MS = 7000

    /**
     * On success the code, status and token fields are filled. On failure only mensagem carries
     * content.
     */
    data class RegistroResult(
        val sucesso: Boolean,
        val codigo: String = "",
        val status: String = "",
        val token: String = "",
        val mensagem: String = ""
    )

    /**
     * sucesso means the request worked and its JSON could be read, while autorizado separates
     * approved devices from pending ones. The credential fields are filled only when both are
     * true.
     */
    data class StatusResult(
        val sucesso: Boolean,
        val autorizado: Boolean = false,
        val status: String = "",
        val servidor: String = "",
        val usuario: String = "",
        val senha: String = "",
        val serverName: String = "",
        val configVersion: String = "",
        val mensagem: String = ""
    )

    /**
     * The token lives only in memory. registrar and definirToken set it, limparToken clears it,
     * and consultarStatus, logout and prepararDiagnostico read it.
     */
    private var apiToken: String = ""

    suspend fun registrar(deviceId: String): RegistroResult = withContext(Dispatchers.IO) {
        // The variable is declared outside try so that finally can disconnect even when a later
        // step throws.
        var connection: HttpURLConnection? = null
        return@withContext try {
            // For example, deviceId "ab c" is encoded to
            // "device_id=ab+c&device_name=Android&platform=ANDROID".
            val form = "device_id=${URLEncoder.encode(deviceId, "UTF-8")}&device_name=${URLEncoder.encode("Android", "UTF-8")}&platform=${URLEncoder.encode("ANDROID", "UTF-8")}"

            val url = URL("$BASE_URL/register.php")
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                setRequestProperty("Accept", "application/json")
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                useCaches = false
            }

            // The form body has to be written and the stream closed before responseCode is read,
            // because reading responseCode sends the request.
            connection.outputStream.use { os ->
                os.write(form.toByteArray(Charsets.UTF_8))
                os.flush()
            }

            val code = connection.responseCode
            // For non-2xx codes the error stream is read, so a JSON error from the server still
            // reaches the caller. A null stream becomes an empty string through orEmpty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()

            if (body.isBlank()) {
                return@withContext RegistroResult(false, mensagem = "HTTP $code - Manager não retornou dados.")
            }

            val json = try {
                JSONObject(body)
            } catch (_: Exception) {
                return@withContext RegistroResult(false, mensagem = "HTTP $code - Resposta inválida: ${prepararDiagnostico(body)}")
            }

            // A response without a success field is treated as a failure.
            if (!json.optBoolean("success", false)) {
                val erro = json.optString("error", "Falha ao registrar dispositivo.")
                return@withContext RegistroResult(false, mensagem = "HTTP $code - $erro")
            }

            val ativationCode = json.optString("activation_code", "")
            val token = json.optString("api_token", "")
            val status = json.optString("status", "")

            // A blank token leaves any earlier apiToken in place. The stored copy is trimmed, but
            // the result returns the token as it was received.
            if (token.isNotBlank()) {
                apiToken = token.trim()
            }

            RegistroResult(
                sucesso = true,
                codigo = ativationCode,
                status = status,
                token = token
            )
        } catch (e: Exception) {
            // Network and other runtime errors come back as a failed result showing the exception
            // class and its message.
            RegistroResult(false, mensagem = "ERRO ${e.javaClass.simpleName}: ${e.message ?: "sem detalhes"}")
        } finally {
            connection?.disconnect()
        }
    }

    suspend fun consultarStatus(deviceId: String): StatusResult = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        return@withContext try {
            // Without a token the method returns at once and never opens a connection.
            if (apiToken.isBlank()) {
                return@withContext StatusResult(false, mensagem = "Token do dispositivo não disponível.")
            }

            val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
            // Here the device id goes in the query string, while the token travels in the header.
            val url = URL("$BASE_URL/device-config.php?device_id=$encodedDeviceId")

            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer $apiToken")
                setRequestProperty("Accept", "application/json")
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                useCaches = false
            }

            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()

            if (body.isBlank()) {
                return@withContext StatusResult(false, mensagem = "HTTP $code - resposta vazia.")
            }

            val json = try {
                JSONObject(body)
            } catch (_: Exception) {
                return@withContext StatusResult(false, mensagem = "HTTP $code - NÃO JSON: ${prepararDiagnostico(body)}")
            }

            // The server's status value is kept even on failure, so the caller can show why the
            // call failed.
            if (!json.optBoolean("success", false)) {
                val status = json.optString("status", "")
                val erro = json.optString("error", "erro_desconhecido")
                return@withContext StatusResult(false, status = status, mensagem = "HTTP $code - $erro")
            }

            val autorizado = json.optBoolean("authorized", false)
            val status = json.optString("status", "")

            // An unauthorized device still gets sucesso = true, with the server's reason in
            // mensagem. This lets callers tell a pending activation apart from a failed request.
            if (!autorizado) {
                return@withContext StatusResult(
                    sucesso = true,
                    autorizado = false,
                    status = status,
                    mensagem = json.optString("reason", "")
                )
            }

            // A device that is authorized but has no account object is reported as a failure.
            val account = json.optJSONObject("account")
                ?: return@withContext StatusResult(false, status = status, mensagem = "HTTP $code - configuração IPTV não encontrada.")

            val servidor = account.optString("server", "")
            val usuario = account.optString("username", "")
            val senha = account.optString("password", "")
            val serverName = account.optString("server_name", "")
            val configVersion = json.optString("config_version", "")

            // server, username and password are all required. server_name and config_version may
            // be empty.
            if (servidor.isBlank() || usuario.isBlank() || senha.isBlank()) {
                return@withContext StatusResult(false, status = status, mensagem = "HTTP $code - configuração IPTV incompleta.")
            }

            StatusResult(
                sucesso = true,
                autorizado = true,
                status = status,
                servidor = servidor,
                usuario = usuario,
                senha = senha,
                serverName = serverName,
                configVersion = configVersion
            )
        } catch (e: Exception) {
            StatusResult(false, mensagem = "EXCEÇÃO ${e.javaClass.simpleName}: ${e.message ?: "sem detalhes"}")
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * The callback receives every result, failures included, and returns true to stop the loop.
     * The loop has no attempt limit, so it ends only when onConsulta returns true or the calling
     * coroutine is cancelled.
     */
    suspend fun aguardarAtivacao(deviceId: String, onConsulta: suspend (StatusResult) -> Boolean) {
        while (true) {
            val status = consultarStatus(deviceId)
            val parar = onConsulta(status)
            if (parar) return
            delay(5000)
        }
    }

    /**
     * The token is trimmed here just as registrar trims it, so the Bearer header never carries
     * surrounding spaces.
     */
    fun definirToken(token: String) {
        apiToken = token.trim()
    }

    fun obterToken(): String = apiToken

    /**
     * After this call, consultarStatus and logout fail without making a request until a new token
     * is set.
     */
    fun limparToken() {
        apiToken = ""
    }

    /**
     * The method returns true only when the server answers with JSON whose success is true. It
     * does not clear apiToken itself.
     */
    suspend fun logout(deviceId: String): Boolean = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        return@withContext try {
            if (apiToken.isBlank()) return@withContext false

            val form = "device_id=${URLEncoder.encode(deviceId, "UTF-8")}"
            val url = URL("$BASE_URL/unlink-device.php")
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $apiToken")
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                useCaches = false
            }

            connection.outputStream.use { os ->
                os.write(form.toByteArray(Charsets.UTF_8))
                os.flush()
            }

            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // An empty body, non-JSON content or any exception all collapse to false, so the
            // caller cannot tell these cases apart.
            if (body.isBlank()) return@withContext false

            val json = try { JSONObject(body) } catch (_: Exception) { return@withContext false }
            json.optBoolean("success", false)
        } catch (_: Exception) {
            false
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * For example, a 500-character body becomes its first 300 characters plus "...", which is 303
     * characters, with line breaks and tabs turned into spaces.
     */
    private fun prepararDiagnostico(resposta: String): String {
        val texto = resposta
            .replace("\r", " ")
            .replace("\n", " ")
            .replace("\t", " ")
            .trim()

        val curto = if (texto.length > 300) {
            texto.take(300) + "..."
        } else {
            texto
        }

        // Any occurrence of the current token is replaced, so diagnostic messages do not show it.
        return if (apiToken.isNotBlank() && curto.contains(apiToken)) {
            curto.replace(apiToken, "[TOKEN_OCULTO]")
        } else {
            curto
        }
    }
}
