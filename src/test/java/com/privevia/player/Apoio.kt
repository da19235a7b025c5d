package com.privevia.player

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import stubs.StandIns

typealias Regra = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Waits until a node with this text (or matcher) exists. */
fun Regra.esperar(texto: String, timeout: Long = 15_000) = esperar(hasText(texto, substring = true), timeout)

fun Regra.esperar(matcher: SemanticsMatcher, timeout: Long = 15_000) {
    waitUntil(timeout) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
}

/** Clicks the first clickable node with this text through its semantics action, wherever it is on screen. */
fun Regra.clicar(texto: String) {
    val alvo = hasText(texto, substring = true) and hasClickAction()
    esperar(alvo)
    onAllNodes(alvo)[0].performSemanticsAction(SemanticsActions.OnClick)
    waitForIdle()
}

/** Fills the login form and presses ENTRAR; with the stand-ins' sample account by default. */
fun Regra.entrar(usuario: String = StandIns.iptv.usuario, senha: String = StandIns.iptv.senha) {
    esperar("ENTRAR")
    val campos = onAllNodes(hasSetTextAction())
    campos[0].performTextReplacement(usuario)
    campos[1].performTextReplacement(senha)
    clicar("ENTRAR")
}

/** Types a PIN into the open PIN dialog and confirms it. */
fun Regra.digitarPin(pin: String) {
    esperar(hasSetTextAction())
    onAllNodes(hasSetTextAction()).let { campos -> campos[campos.fetchSemanticsNodes().size - 1] }.performTextReplacement(pin)
    clicar("CONFIRMAR")
}

/** True once the IPTV stand-in has received a request starting with this path. */
fun Regra.esperarPedido(caminho: String) = waitUntil(15_000) { StandIns.iptv.pedidos.any { it.startsWith(caminho) } }
