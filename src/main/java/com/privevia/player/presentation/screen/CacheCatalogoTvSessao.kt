/*
 * Hands out one shared catalog cache and swaps in a fresh empty one whenever obter gets a key
 * different from the last.
 */
package com.privevia.player.presentation.screen

internal object CacheCatalogoTvSessao {
    private var conta = ""
    private var atual = CacheCatalogoTv()

    fun obter(chave: String): CacheCatalogoTv {
        if (conta != chave) {
            conta = chave
            atual = CacheCatalogoTv()
        }
        return atual
    }
}
