/*
 * Fetches the live-channel category list from the server's player_api.php endpoint on the IO
 * dispatcher, using the server, user and password from LoginData. The JSON array response is
 * mapped to Category objects, which are passed to CategoriasHistoricoManager under Tipo.CANAIS and
 * then returned. The connection is closed in finally, whether parsing succeeds or throws.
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
 * Carrega as categorias de canais ao vivo do servidor
 */
suspend fun carregarCategorias(): List<Category> = withContext(Dispatchers.IO) {
    val servidor = LoginData.servidor.trim().trimEnd('/')

    val urlCategorias =
        "${servidor}/player_api.php" +
                "?username=${URLEncoder.encode(LoginData.usuario.trim(), "UTF-8")}" +
                "&password=${URLEncoder.encode(LoginData.senha.trim(), "UTF-8")}" +
                "&action=get_live_categories"

    val conexao = URL(urlCategorias).openConnection() as HttpURLConnection
    conexao.requestMethod = "GET"
    conexao.connectTimeout = 10000
    conexao.readTimeout = 10000

    try {
        // An HTTP error status or a 10-second timeout throws here, so the history step is skipped
        // and the exception reaches the caller.
        val resposta = conexao.inputStream.bufferedReader().use { it.readText() }

        val jsonArray = JSONArray(resposta)
        val categorias = mutableListOf<Category>()

        for (i in 0 until jsonArray.length()) {
            val item = jsonArray.getJSONObject(i)
            // optString gives an empty string for a missing key, so every element still yields a
            // Category.
            val id = item.optString("category_id")
            val name = item.optString("category_name")
            categorias.add(Category(id, name))
        }

        // Registra no histórico
        CategoriasHistoricoManager.registrar(
            servidor,
            LoginData.usuario.trim(),
            CategoriasHistoricoManager.Tipo.CANAIS,
            categorias
        )

        categorias

    } finally {
        conexao.disconnect()
    }
}
