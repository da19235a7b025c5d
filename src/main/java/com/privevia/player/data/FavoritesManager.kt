/*
 * Keeps the favourite channels as one JSON array string under a single key in a private
 * SharedPreferences file. Every read goes through carregar, which parses the whole array, and
 * every change rebuilds and rewrites the whole array through salvar. Channels are matched by id
 * alone, and the order of the list is the order in which they were added.
 */
package com.privevia.player.data

import android.content.Context
import com.privevia.player.domain.Channel
import org.json.JSONArray
import org.json.JSONObject

/** Canais favoritos, guardados em SharedPreferences como os favoritos de conteúdo. */
object FavoritesManager {
    private const val PREFS = "izy_favorites"
    private const val KEY_CHANNELS = "favorite_channels"

    fun isFavorito(context: Context, channelId: String): Boolean {
        // Only the id is compared, so a stored entry with the same id but an older name or URL
        // still counts as this favourite.
        return carregar(context).any { it.id == channelId }
    }

    /** Adds the channel when it is not a favourite and removes it otherwise; returns the new state. */
    fun alternar(context: Context, channel: Channel): Boolean {
        val atuais = carregar(context)
        // True means the id is absent and the channel is about to become a favourite. For example,
        // with [A, B] stored, toggling B returns false and saves [A].
        val favorito = atuais.none { it.id == channel.id }
        // Adding appends, so favourites come back in the order they were added.
        salvar(context, if (favorito) atuais + channel else atuais.filterNot { it.id == channel.id })
        return favorito
    }

    fun carregar(context: Context): List<Channel> {
        // A missing key yields "[]", and the elvis covers a stored null, so a first run parses an
        // empty array.
        val json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_CHANNELS, "[]") ?: "[]"
        return try {
            val array = JSONArray(json)
            buildList {
                for (index in 0 until array.length()) {
                    // Non-object entries are skipped; optString gives "" for any missing field
                    // instead of throwing.
                    val item = array.optJSONObject(index) ?: continue
                    add(
                        Channel(
                            id = item.optString("id"),
                            name = item.optString("name"),
                            logoUrl = item.optString("logoUrl"),
                            streamUrl = item.optString("streamUrl"),
                            category = item.optString("category")
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // Unparseable JSON reads as no favourites, so the next alternar overwrites it with
            // just the toggled channel.
            emptyList()
        }
    }

    private fun salvar(context: Context, canais: List<Channel>) {
        val array = JSONArray()
        canais.forEach { canal ->
            array.put(
                JSONObject()
                    .put("id", canal.id)
                    .put("name", canal.name)
                    .put("logoUrl", canal.logoUrl)
                    .put("streamUrl", canal.streamUrl)
                    .put("category", canal.category)
            )
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next carregar already sees the change.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CHANNELS, array.toString())
            .apply()
    }

    /**
     * clear empties the whole prefs file, every key in it and not only KEY_CHANNELS.
     */
    fun limparTudo(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }
}
