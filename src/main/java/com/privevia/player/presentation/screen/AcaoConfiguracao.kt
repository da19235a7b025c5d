/*
 * Each constant pairs the title and body text of a confirmation prompt for one settings action:
 * clearing history, favorites, playback progress or all content data, or signing out.
 */
package com.privevia.player.presentation.screen

internal enum class AcaoConfiguracao(
    val titulo: String,
    val mensagem: String
) {
    LIMPAR_HISTORICO(
        titulo = "Limpar histórico?",
        mensagem = "Os canais, filmes e séries vistos recentemente serão removidos."
    ),
    /**
     * The message says that favorite channels are kept and only movie and series favorites are
     * removed.
     */
    LIMPAR_FAVORITOS(
        titulo = "Limpar favoritos?",
        mensagem = "Os filmes e séries marcados como favoritos serão removidos. Os canais favoritos não serão alterados."
    ),
    LIMPAR_PROGRESSO(
        titulo = "Limpar progresso?",
        mensagem = "Todo o progresso de filmes e episódios será removido da seção Continuar Assistindo."
    ),
    LIMPAR_TUDO(
        titulo = "Limpar dados de conteúdo?",
        mensagem = "Histórico, favoritos de filmes/séries e progresso de reprodução serão removidos deste aparelho."
    ),
    SAIR(
        titulo = "Sair da conta?",
        mensagem = "Você voltará para a tela de login."
    )
}
