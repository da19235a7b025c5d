package com.privevia.player

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import stubs.StandIns

/** The app's rule: Compose's rule for MainActivity, with the app's effects on a StandardTestDispatcher, so that after
 *  withContext(Dispatchers.IO) the app's code goes on on the main thread, as on a device (the default
 *  UnconfinedTestDispatcher goes on on the IO thread, beside the test's own compositions). */
class Regra(private val regra: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>) : ComposeContentTestRule by regra {
    val activityRule get() = regra.activityRule
    val activity: MainActivity get() = regra.activity

    // Robolectric empties the main looper after each test. What the closing activity queued there runs first, as on a
    // device: a dropped apply of Compose's global snapshot (GlobalSnapshotManager) is never queued again, so a later test's
    // clicks would wait for some coroutine of its own to resume, and state left unapplied would keep its rule from idling.
    override fun apply(base: Statement, description: Description): Statement = regra.apply(base, description).let { teste ->
        object : Statement() {
            override fun evaluate() {
                StandIns.iptv.pedidos.clear() // esperarPedido looks at this test's requests only, whatever ran before it
                try { teste.evaluate() } finally { shadowOf(Looper.getMainLooper()).idle() }
            }
        }
    }
}

@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
fun regraDoApp() = Regra(createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher()))

/** Waits until a node with this text (or matcher) exists. */
fun Regra.esperar(texto: String, timeout: Long = 15_000) = esperar(hasText(texto, substring = true), timeout)

fun Regra.esperar(matcher: SemanticsMatcher, timeout: Long = 15_000) {
    // The clock moves by hand: a focused text field's blinking cursor never lets Compose idle otherwise.
    mainClock.autoAdvance = false
    val limite = System.currentTimeMillis() + timeout
    while (onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
        check(System.currentTimeMillis() < limite) {
            "Não apareceu: ${matcher.description}\n" + onAllNodes(androidx.compose.ui.test.isRoot()).printToString(maxDepth = 12).lines().filter { "Text =" in it }.joinToString("\n")
        }
        passo()
    }
}

/** Lets the screen and its player run this long. */
fun Regra.tocar(ms: Long) {
    mainClock.autoAdvance = false
    repeat((ms / 100).toInt()) { passo() }
}

/** 100 ms of Compose's clock and of Robolectric's, which the players run on. */
private fun Regra.passo() {
    mainClock.advanceTimeBy(100)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    Thread.sleep(10)
}

/** Clicks the first clickable node with this text through its semantics action, wherever it is on screen. */
fun Regra.clicar(texto: String, substring: Boolean = true) {
    val alvo = hasText(texto, substring = substring) and hasClickAction()
    esperar(alvo)
    val no = onAllNodes(alvo).fetchSemanticsNodes()[0]
    runOnUiThread { no.config[SemanticsActions.OnClick].action?.invoke() }
    mainClock.advanceTimeBy(100)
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
fun Regra.esperarPedido(caminho: String) =
    esperar(SemanticsMatcher("pedido $caminho") { it.parent == null && StandIns.iptv.pedidos.any { p -> p.startsWith(caminho) } })

/** Waits until no node shows this text. */
fun Regra.esperarSumir(texto: String) = esperar(SemanticsMatcher("sem $texto") { no ->
    no.parent == null && onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isEmpty()
})

/** Types into the text field whose label or content has this text. */
fun Regra.digitar(rotulo: String, texto: String) {
    val campo = hasSetTextAction() and hasText(rotulo, substring = true)
    esperar(campo)
    onAllNodes(campo)[0].performTextReplacement(texto)
    waitForIdle()
}

fun Regra.voltar() {
    activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    mainClock.advanceTimeBy(100)
}

/** Focuses the first clickable node with this text. */
fun Regra.focar(texto: String) {
    val alvo = hasText(texto, substring = true) and hasClickAction()
    esperar(alvo)
    onAllNodes(alvo)[0].performSemanticsAction(SemanticsActions.RequestFocus)
    mainClock.advanceTimeBy(100)
}

/** A remote-control key event through the activity, as the D-pad sends it. */
fun Regra.tecla(codigo: Int, acao: Int = android.view.KeyEvent.ACTION_DOWN) {
    activityRule.scenario.onActivity { it.dispatchKeyEvent(android.view.KeyEvent(acao, codigo)) }
    mainClock.advanceTimeBy(50)
}

/** The callbacks on the holders of the video surfaces on screen: a player adds one to the surface it draws on. */
fun Regra.callbacksDaSuperficie(): List<SurfaceHolder.Callback> {
    val callbacks = mutableListOf<SurfaceHolder.Callback>()
    fun percorrer(view: View) {
        if (view is SurfaceView) callbacks += shadowOf(view).fakeSurfaceHolder.callbacks
        if (view is ViewGroup) (0 until view.childCount).forEach { percorrer(view.getChildAt(it)) }
    }
    activityRule.scenario.onActivity { percorrer(it.window.decorView) }
    return callbacks
}
