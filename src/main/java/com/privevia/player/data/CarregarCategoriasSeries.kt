/*
 * Requests the TV-series category list from player_api.php with the get_series_categories action,
 * on the IO dispatcher, using LoginData's server and credentials. The JSON array is turned into
 * Category objects in response order, recorded with CategoriasHistoricoManager under Tipo.SERIES,
 * and returned. The finally block closes the connection even when reading or parsing throws.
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
 * Carrega as categorias de séries de TV do servidor
 */
suspend fun carregarCategoriasSeries(): List<Category> = withContext(Dispatchers.IO) {
    val servidor = LoginData.servidor.trim().trimEnd('/')

    val urlCategorias =
        "${servidor}/player_api.php" +
                "?username=${URLEncoder.encode(LoginData.usuario.trim(), "UTF-8")}" +
                "&password=${URLEncoder.encode(LoginData.senha.trim(), "UTF-8")}" +
                "&action=get_series_categories"

    val conexao = URL(urlCategorias).openConnection() as HttpURLConnection
    conexao.requestMethod = "GET"
    conexao.connectTimeout = 10000
    conexao.readTimeout = 10000

    try {
        val resposta = conexao.inputStream.bufferedReader().use { it.readText() }

        // An empty array gives an empty list, which is still recorded and returned.
        val jsonArray = JSONArray(resposta)
        val categorias = mutableListOf<Category>()

        for (i in 0 until jsonArray.length()) {
            val item = jsonArray.getJSONObject(i)
            val id = item.optString("category_id")
            val name = item.optString("category_name")
            categorias.add(Category(id, name))
        }

        // Registra no histórico
        CategoriasHistoricoManager.registrar(
            servidor,
            LoginData.usuario.trim(),
            CategoriasHistoricoManager.Tipo.SERIES,
            categorias
        )

        // This line becomes the withContext result only after the history call returns without
        // throwing.
        categorias

    } finally {
        conexao.disconnect()
    }
}
