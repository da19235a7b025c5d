package com.privevia.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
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
    val regra = createAndroidComposeRule<MainActivity>()

    @Test
    fun splashThenFormThenLoginOpensHomeAndNextStartLogsInBySelf() {
        regra.esperar("ENTRAR")
        regra.clicar("ENTRAR")
        regra.esperar("Informe usuario e senha para entrar.")

        regra.entrar(senha = "errada")
        regra.esperar("Usuário ou senha inválidos")

        val antes = StandIns.iptv.pedidos.size
        regra.entrar()
        regra.esperar("INÍCIO")
        assertTrue(StandIns.iptv.pedidos.drop(antes).any { it.startsWith("/player_api.php?username=demo&password=demo123") })

        regra.activityRule.scenario.recreate()
        regra.esperar("INÍCIO")
    }
}
