/*
 * Supplies a fixed list of five channels built in code, with empty strings in two fields;
 * getChannels makes no request and returns a new list on each call.
 */
package com.privevia.player.data

import com.privevia.player.domain.Channel

object ChannelRepository {

    // URL base da API gerada a partir dos dados de login
    private val serverUrl: String
        get() = LoginData.servidor.trimEnd(*charArrayOf()) + "/player_api.php?username=${LoginData.usuario}&password=${LoginData.senha}"

    /**
     * Channels 4 and 5 share the same last argument, as do 1 and 2.
     */
    fun getChannels(): List<Channel> {
        return listOf(
            Channel("1", "Canal 1", "", "", "Abertos"),
            Channel("2", "Canal 2", "", "", "Abertos"),
            Channel("3", "Canal 3", "", "", "Esportes"),
            Channel("4", "Canal 4", "", "", "Filmes e Séries"),
            Channel("5", "Canal 5", "", "", "Filmes e Séries"),
        )
    }
}
