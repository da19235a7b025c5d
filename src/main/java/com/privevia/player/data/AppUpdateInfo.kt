/*
 * Holds the result of one update check: success flag, offered version details, or error text.
 */
package com.privevia.player.data

data class AppUpdateInfo(
    val sucesso: Boolean,
    val disponivel: Boolean = false,
    val versao: String = "",
    val codigoVersao: Int = 0,
    val urlDownload: String = "",
    val mensagem: String = "",
    val obrigatoria: Boolean = false,
    val erro: String = ""
)
