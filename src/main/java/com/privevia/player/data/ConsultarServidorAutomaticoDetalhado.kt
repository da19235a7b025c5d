/*
 * Sends the user's credentials as a JSON POST over HTTPS to a fixed manager endpoint and turns the
 * reply into a discovery result. The result holds either a server or a message to show the user.
 * After a blank-input check, consultar writes the request and reads the body from the success or
 * error stream. It parses that body leniently, then tests the reply in a fixed order: rate
 * limiting, a JSON failure code, a non-2xx status, a missing body, a missing server object and an
 * unusable server address. Network exceptions become messages, and the connection is released in
 * every case.
 */
package com.privevia.player.data

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Consulta o login-automatico.php seguro e mapeia o JSON para o resultado consumido pela tela.
 */
class ConsultarServidorAutomaticoDetalhado(
    private val usuario: String,
    private val senha: String
) {
    private val managerUrl = "https://tv-service.example/player/manager/api/login-automatico.php"

    fun consultar(): IptvApiService.ResultadoDescoberta {
        // Empty or whitespace-only input returns an error before any network access.
        if (usuario.isBlank() || senha.isBlank()) {
            return IptvApiService.ResultadoDescoberta(
                servidor = null,
                mensagemErro = "Informe usuário e senha para entrar."
            )
        }
        // Declared outside the try so the finally block can disconnect it even after an exception
        // or early return.
        var connection: HttpsURLConnection? = null
        return try {
            connection = (URL(managerUrl).openConnection() as HttpsURLConnection).apply {
                requestMethod = "POST"
                // Timeouts are in milliseconds: 10 seconds to connect, 50 seconds to read.
                connectTimeout = 10_000
                readTimeout = 50_000
                doOutput = true
                // A 3xx reply is not followed; it falls through to the non-2xx branch unless its
                // body is JSON with a failure code.
                instanceFollowRedirects = false
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
            val body = JSONObject()
                .put("usuario", usuario)
                .put("senha", senha)
                .toString()
            // Closing the writer flushes the whole body before responseCode sends the request and
            // reads the reply.
            connection.outputStream.use { output ->
                OutputStreamWriter(output, Charsets.UTF_8).use { it.write(body) }
            }
            val code = connection.responseCode
            // When errorStream is null, responseText is null; parsing "" then throws, so json
            // becomes null.
            val responseText = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
            // Any non-JSON body, such as an HTML error page, yields null instead of an exception.
            val json = try {
                JSONObject(responseText ?: "")
            } catch (e: Exception) {
                null
            }

            // Checked before the JSON so a 429 shows this message whatever error code the body
            // carries.
            if (code == 429) {
                return IptvApiService.ResultadoDescoberta(
                    servidor = null,
                    mensagemErro = "Muitas tentativas de login. Aguarde alguns minutos."
                )
            }

            // A missing "success" counts as false, so even a 200 reply carrying a server but no
            // success:true ends here with an error.
            if (json != null && !json.optBoolean("success", false)) {
                // "error" is preferred and "code" is the fallback; an empty or unknown code maps
                // to the generic message.
                val errorCode = json.optString("error", json.optString("code", ""))
                val message = when (errorCode) {
                    "invalid_credentials" -> {
                        "Usuário ou senha inválidos, ou acesso não autorizado. Verifique seus dados e sua assinatura."
                    }
                    "access_inactive" -> "Seu acesso está bloqueado ou vencido. Entre em contato com o suporte."
                    "no_active_servers" -> "Servidores temporariamente indisponíveis. Tente novamente."
                    "too_many_attempts" -> "Muitas tentativas de login. Aguarde alguns minutos."
                    "validation_inconclusive" -> "Não foi possível confirmar seu acesso. Tente novamente mais tarde ou entre em contato com o suporte."
                    "service_unavailable" -> "Serviço temporariamente indisponível. Tente novamente."
                    "servers_unavailable" -> "Servidores temporariamente indisponíveis. Tente novamente."
                    "invalid_credentials_format" -> "Confira o usuário e a senha informados."
                    "https_required" -> "Não foi possível estabelecer uma conexão segura."
                    else -> "Não foi possível validar o acesso. Tente novamente."
                }
                return IptvApiService.ResultadoDescoberta(
                    servidor = null,
                    mensagemErro = message
                )
            }

            // Reached only when json is null or success is true. For example, 503 with an HTML
            // body gives the unavailable message, and 404 gives the generic one.
            if (code !in 200..299) {
                val message = when {
                    code >= 500 -> "Serviço temporariamente indisponível. Tente novamente."
                    else -> "Não foi possível validar o acesso. Tente novamente."
                }
                return IptvApiService.ResultadoDescoberta(
                    servidor = null,
                    mensagemErro = message
                )
            }

            // Only a 2xx reply whose body could not be parsed reaches this point.
            if (json == null) {
                return IptvApiService.ResultadoDescoberta(
                    servidor = null,
                    mensagemErro = "Resposta inesperada do Manager. Tente novamente."
                )
            }

            val server = json.optJSONObject("server") ?: return IptvApiService.ResultadoDescoberta(
                servidor = null,
                mensagemErro = "Resposta incompleta do Manager."
            )
            val url = server.optString("url").trim().trimEnd('/')
            val parsedUrl = try {
                URL(url)
            } catch (e: Exception) {
                null
            }
            // Only http or https addresses with a non-blank host are accepted.
            if (parsedUrl == null || (parsedUrl.protocol != "http" && parsedUrl.protocol != "https") || parsedUrl.host.isBlank()) {
                return IptvApiService.ResultadoDescoberta(
                    servidor = null,
                    mensagemErro = "Endereço do servidor inválido. Contate o suporte."
                )
            }

            val servidor = IptvApiService.ServidorAutomatico(
                url = url,
                nome = server.optString("name"),
                vencimento = json.optLong("expires_at", 0L)
            )
            IptvApiService.ResultadoDescoberta(
                servidor = servidor
            )
        } catch (e: SocketTimeoutException) {
            // These subclasses of IOException must be caught before it, or their specific messages
            // would never be reached.
            IptvApiService.ResultadoDescoberta(null, "A conexão demorou demais. Tente novamente.")
        } catch (e: UnknownHostException) {
            IptvApiService.ResultadoDescoberta(null, "Não foi possível conectar. Verifique sua internet.")
        } catch (e: ConnectException) {
            IptvApiService.ResultadoDescoberta(null, "Não foi possível conectar ao serviço. Tente novamente.")
        } catch (e: IOException) {
            IptvApiService.ResultadoDescoberta(null, "Falha de conexão. Verifique sua internet e tente novamente.")
        } catch (e: Exception) {
            IptvApiService.ResultadoDescoberta(null, "Não foi possível validar o acesso. Tente novamente.")
        } finally {
            connection?.disconnect()
        }
    }
}
