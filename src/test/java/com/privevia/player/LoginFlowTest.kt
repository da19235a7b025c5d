/*
 * Covers the login form and the update offer. The first test goes from the splash to an empty-form
 * error, then a refused password, then a login that reaches the home and a restart that logs in
 * again by itself, and finally a logout. The other tests point the update service at a JSON file
 * written by oferta. Each checks which offer appears, follows a download through the
 * DownloadManager shadow, or sees nothing. The @After hook puts the default file back so no offer
 * carries over to the next test.
 */
package com.privevia.player

import androidx.compose.ui.test.onAllNodesWithText
import android.app.DownloadManager
import android.content.Context
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.privevia.player.data.LoginPreferences
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    init { StandIns.iniciar() }

    @get:Rule
    val regra = regraDoApp()

    @Test
    fun splashThenFormThenLoginOpensHomeAndNextStartLogsInBySelf() {
        regra.esperar("ENTRAR")
        regra.clicar("ENTRAR")
        regra.esperar("Informe usuario e senha para entrar.")

        regra.entrar(senha = "errada")
        regra.esperar("Usuário ou senha inválidos")

        regra.entrar()
        regra.esperar("INÍCIO")
        // The account check sends the user and password in the query of player_api.php.
        assertTrue(StandIns.iptv.pedidos.any { it.startsWith("/player_api.php?username=demo&password=demo123") })

        // Recreating the activity with the saved login must reach the home again without the form.
        regra.activityRule.scenario.recreate()
        regra.esperar("INÍCIO")

        // Logout returns to the form with the user kept and automatic entry off.
        regra.clicar("SAIR", substring = false)
        regra.esperar("Você voltará para a tela de login.")
        regra.clicar("CONFIRMAR")
        regra.esperar("ENTRAR")
        regra.esperar("demo")
        assertFalse(LoginPreferences.carregar(ApplicationProvider.getApplicationContext()).autoEntrar)
    }

    /**
     * The offer's version code decides whether it shows: these tests use 2 for offers that must
     * appear and 1 for one that must not.
     */
    private fun oferta(codigo: Int, obrigatoria: Boolean): File = File.createTempFile("atualizacao", ".json").apply {
        writeText(
            JSONObject().put("update_available", true).put(
                "update",
                JSONObject().put("version_name", "2.0").put("version_code", codigo).put("mandatory", obrigatoria)
                    .put("download_url", "https://downloads.example/downloads/privevia-2.0.apk").put("message", "Novidades.")
            ).toString()
        )
        StandIns.manager.atualizacao = this
    }

    @After
    fun semOferta() {
        StandIns.manager.atualizacao = File("../stubs/atualizacao.json")
    }

    @Test
    fun higherVersionIsOfferedAndItsDownloadIsFollowedToTheEnd() {
        oferta(codigo = 2, obrigatoria = false)
        regra.entrar()
        regra.esperar("Nova versão: 2.0")
        regra.esperar("AGORA NÃO")
        regra.clicar("ATUALIZAR")
        val downloads = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(DownloadManager::class.java))
        regra.esperar("BAIXANDO...")
        // The newest request with an id up to 100. The update's APK address is checked on it.
        val id = (0L..100L).last { downloads.getRequest(it) != null }
        val pedido = downloads.getRequest(id)
        assertEquals("https://downloads.example/downloads/privevia-2.0.apk", shadowOf(pedido).uri.toString())
        shadowOf(pedido).totalSize = 1000
        // 375 of 1000 bytes is 37.5%, shown as 37%, so the percentage is cut, not rounded.
        shadowOf(pedido).bytesSoFar = 375
        shadowOf(pedido).status = DownloadManager.STATUS_RUNNING
        regra.esperar("Baixando atualização: 37%")
        shadowOf(pedido).status = DownloadManager.STATUS_SUCCESSFUL
        regra.esperar("Download concluído. Continue no instalador do Android.")
        regra.esperar("FECHAR")
    }

    @Test
    fun mandatoryUpdateCannotBeDismissed() {
        oferta(codigo = 2, obrigatoria = true)
        regra.entrar()
        regra.esperar("Esta atualização é obrigatória para continuar.")
        regra.esperarSumir("AGORA NÃO")
    }

    @Test
    fun sameVersionIsNotOffered() {
        oferta(codigo = 1, obrigatoria = false)
        regra.entrar()
        regra.esperar("INÍCIO")
        // Both the test clock and real time pass, so a check that runs off the UI thread has time
        // to answer before the test asserts that no dialog appeared.
        regra.mainClock.advanceTimeBy(3000)
        Thread.sleep(2000)
        regra.mainClock.advanceTimeBy(1000)
        assertTrue(regra.onAllNodesWithText("Atualização disponível").fetchSemanticsNodes().isEmpty())
    }
}
