/*
 * Drives the global search through the whole app under Robolectric: one query lists a channel, a
 * movie and a series together, with a live TV link, and each hit opens its own screen, the seasons
 * for the series and a stream request for the channel. A second query reaches adult items. The
 * movie and the channel each ask for the PIN, and the channel's checks show that a wrong PIN
 * starts no stream while the right one plays it with no further prompt.
 */
package com.privevia.player

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class GlobalSearchScreenTest {
    init { StandIns.iniciar() }

    @get:Rule
    val regra = regraDoApp()

    @Test
    fun oneListOverTheThreeKindsAdultBehindPinAndEachOpensItsScreen() {
        regra.entrar()
        regra.clicar("BUSCAR")
        regra.digitar("Canais, filmes e séries", "aventura")
        regra.esperar("Aventura TV")
        regra.esperar("Aventura na Selva")
        regra.esperar("Aventura Sem Fim")
        regra.esperar("TV AO VIVO")

        regra.clicar("Aventura Sem Fim")
        regra.esperar("TEMPORADA 2")
        regra.voltar()
        regra.clicar("Aventura TV")
        regra.esperarPedido("/live/demo/demo123/102.ts")
        regra.voltar()

        regra.digitar("aventura", "noturno")
        regra.clicar("Filme Noturno")
        regra.esperar("Conteúdo protegido")
        regra.digitarPin("0000")
        regra.esperar("ASSISTIR AGORA")
        regra.voltar()

        // An adult channel: a wrong PIN opens nothing; the right one plays it, with no second PIN.
        regra.clicar("Canal Noturno")
        regra.digitarPin("1212")
        regra.esperar("PIN incorreto. Tente novamente.")
        // Checked before the right PIN is typed, so any request for stream 301 at this point could
        // only have come from the wrong attempt.
        assertTrue(StandIns.iptv.pedidos.none { it.startsWith("/live/demo/demo123/301") })
        regra.digitarPin("0000")
        regra.esperarPedido("/live/demo/demo123/301.ts")
        regra.esperar("Sessão Noturna")
        regra.onAllNodes(hasText("Conteúdo protegido")).assertCountEquals(0)
        regra.voltar()
        regra.esperar("Filme Noturno")
    }
}
