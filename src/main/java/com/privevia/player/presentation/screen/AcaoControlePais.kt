/*
 * Each constant names one parental-control PIN action and carries its display title.
 */
package com.privevia.player.presentation.screen

internal enum class AcaoControlePais(val titulo: String) {
    CRIAR("Criar PIN"),
    ALTERAR("Alterar PIN"),
    ATIVAR("Ativar controle dos pais"),
    DESATIVAR("Desativar controle dos pais")
}
