/*
 * Process-wide mutable session server, credentials and expiry, read by the loaders.
 */
package com.privevia.player.data

object LoginData {
    var servidor = ""
    var usuario = ""
    var senha = ""
    var dataVencimento: Long = 0
}
