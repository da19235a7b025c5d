/*
 * Fetches the update description with an HTTP GET on the IO dispatcher, parses the JSON reply and
 * maps it to an AppUpdateInfo. A non-2xx status, a false success field, a missing update object or
 * any exception becomes sucesso = false with a short error text instead of propagating. A
 * successful reply without update_available gives sucesso = true with disponivel left false.
 */
package com.privevia.player.data

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object AppUpdateService {
    private const val UPDATE_URL = "https://player-updates.example/manager/api/app-update.php?platform=android"

    suspend fun consultar(): AppUpdateInfo = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(UPDATE_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 10_000
                setRequestProperty("Accept", "application/json")
            }

            val status = connection.responseCode
            // A 404, for example, returns erro "HTTP 404" without reading the body.
            if (status !in 200..299) {
                return@withContext AppUpdateInfo(sucesso = false, erro = "HTTP $status")
            }

            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            // optBoolean falls back to false, so a reply without a success key counts as a
            // failure.
            if (!json.optBoolean("success", false)) {
                return@withContext AppUpdateInfo(
                    sucesso = false,
                    erro = json.optString("error", "Resposta inválida.")
                )
            }

            if (!json.optBoolean("update_available", false)) {
                return@withContext AppUpdateInfo(sucesso = true)
            }

            val update = json.optJSONObject("update")
                ?: return@withContext AppUpdateInfo(sucesso = false, erro = "Dados da atualização ausentes.")

            AppUpdateInfo(
                sucesso = true,
                disponivel = true,
                versao = update.optString("version_name", ""),
                codigoVersao = update.optInt("version_code", 0),
                urlDownload = update.optString("download_url", ""),
                mensagem = update.optString("message", ""),
                obrigatoria = update.optBoolean("mandatory", false)
            )
        } catch (e: Exception) {
            // Only the exception class name is kept, so malformed JSON yields erro
            // "JSONException".
            AppUpdateInfo(sucesso = false, erro = e.javaClass.simpleName)
        } finally {
            // Runs on every path, including the early returns, so the connection is always
            // released.
            connection?.disconnect()
        }
    }
}
