/*
 * Fetches the movie (VOD) category list through player_api.php with the get_vod_categories action,
 * running on the IO dispatcher with the credentials held in LoginData. Each element of the
 * returned JSON array becomes a Category with its id and name, and the full list is handed to
 * CategoriasHistoricoManager under Tipo.FILMES before being returned. The connection is
 * disconnected in finally on success or failure.
 */
package com.privevia.player.data

import com.privevia.player.domain.Category
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Carrega as categorias de filmes (VOD) do servidor
 */
suspend fun carregarCategoriasFilmes(): List<Category> = withContext(Dispatchers.IO) {

    // Trimming and dropping trailing slashes keeps "host/" and "host" producing the same URL.
    val servidor = LoginData.servidor.trim().trimEnd('/')

    val urlCategorias =
        "${servidor}/player_api.php" +
                "?username=${URLEncoder.encode(LoginData.usuario.trim(), "UTF-8")}" +
                "&password=${URLEncoder.encode(LoginData.senha.trim(), "UTF-8")}" +
                "&action=get_vod_categories"

    val url = URL(urlCategorias)
    val conexao = url.openConnection() as HttpURLConnection
    conexao.requestMethod = "GET"
    conexao.connectTimeout = 10000
    conexao.readTimeout = 10000

    try {
        val resposta = conexao.inputStream.bufferedReader().use { it.readText() }

        // The body must be a JSON array; an object or HTML error page throws JSONException here,
        // as does a non-object element at getJSONObject.
        val jsonArray = JSONArray(resposta)
        val categorias = mutableListOf<Category>()

        for (i in 0 until jsonArray.length()) {
            val item = jsonArray.getJSONObject(i)

            val id = item.optString("category_id")
            val name = item.optString("category_name")

            categorias.add(
                Category(
                    id,
                    name,
                )
            )
        }

        // Registra no histórico
        CategoriasHistoricoManager.registrar(
            servidor,
            LoginData.usuario.trim(),
            CategoriasHistoricoManager.Tipo.FILMES,
            categorias
        )

        // Reached only after fetch and parse succeed, so nothing is recorded for a failed request.
        categorias

    } finally {
        conexao.disconnect()
    }
}
