/*
 * Hands an automatic login attempt to executarLogin, passing along the same state holders it
 * receives.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun loginAutomatico(
    context: Context,
    conectando: MutableState<Boolean>,
    logado: MutableState<Boolean>,
    autoEntrar: MutableState<Boolean>,
    usuario: MutableState<String>,
    senha: MutableState<String>,
    mensagemErro: MutableState<String>,
    servidor: MutableState<String>,
    lembrarAcesso: MutableState<Boolean>
) {
    // The trailing true is the only value this wrapper adds; every other argument passes through
    // unchanged.
    executarLogin(context, conectando, logado, autoEntrar, usuario, senha, mensagemErro, servidor, lembrarAcesso, true)
}
