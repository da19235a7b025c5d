/*
 * Keeps in memory, per normalized server, user and content type, a map from category id to
 * category names plus per-item content data, and classifies items as adult, allowed or unknown.
 * Registration takes server and user explicitly, while classificar and obterConteudo look them up
 * from LoginData, so lookups only find data registered under the same normalized pair.
 */
package com.privevia.player.data

import com.privevia.player.domain.Category
import java.util.concurrent.ConcurrentHashMap

object CategoriasHistoricoManager {
    enum class Tipo { CANAIS, FILMES, SERIES }

    enum class Classificacao {
        PERMITIDO,
        ADULTO,
        DESCONHECIDO
    }

    data class DadosConteudo(
        val categoryId: String,
        val name: String,
        val genre: String
    )

    /**
     * Built only through chave(), so server and user values that differ only in outer spaces or
     * trailing slashes share one entry.
     */
    private data class Chave(
        val servidor: String,
        val usuario: String,
        val tipo: Tipo
    )

    private val mapas = ConcurrentHashMap<Chave, Map<String, String>>()
    private val conteudos = ConcurrentHashMap<Chave, ConcurrentHashMap<String, DadosConteudo>>()

    fun registrar(
        servidor: String,
        usuario: String,
        tipo: Tipo,
        categorias: List<Category>
    ) {
        val chave = chave(servidor, usuario, tipo)
        /**
         * Blank ids are dropped and ids are trimmed, then duplicates are merged, e.g. two
         * categories with id "7" named "A" and "B" give "7" → "A | B"; each call replaces the
         * previous map for this key.
         */
        mapas[chave] = categorias
            .filter { it.id.isNotBlank() }
            .groupBy { it.id.trim() }
            .mapValues { (_, itens) -> itens.joinToString(" | ") { it.name } }
    }

    fun classificar(
        tipo: Tipo,
        categoriaId: String?,
        vararg nomes: String
    ): Classificacao {
        // The given names are checked first, so an adult name yields ADULTO even when no
        // categories were registered.
        if (ParentalControlManager.isAdultContent(*nomes)) {
            return Classificacao.ADULTO
        }

        val mapa = mapas[chave(LoginData.servidor, LoginData.usuario, tipo)]
            ?: return Classificacao.DESCONHECIDO
        // Trimming matches the trimmed keys written by registrar; a null, unknown or blank-named
        // id gives DESCONHECIDO.
        val nome = categoriaId?.trim()?.let(mapa::get)?.takeIf { it.isNotBlank() }
            ?: return Classificacao.DESCONHECIDO

        return if (ParentalControlManager.isAdultContent(nome)) {
            Classificacao.ADULTO
        } else {
            Classificacao.PERMITIDO
        }
    }

    fun registrarConteudo(
        servidor: String,
        usuario: String,
        tipo: Tipo,
        id: String,
        categoryId: String,
        name: String,
        genre: String = ""
    ) {
        if (id.isBlank()) return

        val chave = chave(servidor, usuario, tipo)
        // The inner map is created on first use of a key; a later call with the same id overwrites
        // the earlier entry.
        val porChave = conteudos.getOrPut(chave) { ConcurrentHashMap() }
        porChave[id] = DadosConteudo(categoryId = categoryId, name = name, genre = genre)
    }

    fun obterConteudo(tipo: Tipo, id: String): DadosConteudo? {
        return conteudos[chave(LoginData.servidor, LoginData.usuario, tipo)]?.get(id)
    }

    private fun chave(servidor: String, usuario: String, tipo: Tipo): Chave {
        return Chave(
            servidor = servidor.trim().trimEnd('/'),
            usuario = usuario.trim(),
            tipo = tipo
        )
    }
}
