/*
 * Walks the series screen: a PIN-guarded category, search in a grid, details with seasons and the
 * episode player. It seeds a stored position near the end of the last episode of season 1. The
 * player then resumes there, ends the episode, clears that progress and plays the first episode of
 * season 2. Finally the activity goes to the background and back, to check that the position is
 * stored and kept.
 */
package com.privevia.player

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.privevia.player.data.ContentFavoritesManager
import com.privevia.player.data.ProgressoManager
import com.privevia.player.data.RecentesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.IptvStandIn
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class SeriesScreenTest {
    init { StandIns.iniciar() }

    @get:Rule
    val regra = regraDoApp()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun categoriesPinGridSearchDetailsSeasonsAndEpisodePlayer() {
        regra.entrar()
        regra.clicar("SÉRIES", substring = false)
        regra.clicar("ADULTOS")
        regra.esperar("Categoria protegida")
        regra.digitarPin("1234")
        regra.esperar("PIN incorreto. Tente novamente.")
        regra.digitarPin("0000")
        regra.esperar("Série Noturna")
        regra.voltar()

        regra.clicar("DRAMA")
        regra.esperar("Cidade Cinzenta")
        // Typing keeps the focus in the search field, once the grid has put it on its first card.
        regra.tocar(300)
        regra.digitar("", "aventura")
        regra.esperarSumir("Cidade Cinzenta")
        regra.tocar(300)
        regra.onNode(hasSetTextAction()).assertIsFocused()
        regra.clicar("Aventura Sem Fim")
        regra.esperar("Amigos atravessam o continente.")
        regra.esperar("TEMPORADA 1")

        // The last episode of season 1 resumes near its end, ends with its watched mark and the next season's first plays.
        val fim = IptvStandIn.EPISODIO_S * 1000
        ProgressoManager.salvarEpisodio(context, "501", "50112", "A Fronteira", 1, 2, "x", "mp4", fim - 4_000, fim)
        regra.clicar("A Fronteira")
        regra.esperarPedido("/series/demo/demo123/50112.mp4")
        // The resume toast shows the stored position as minutes and seconds.
        regra.esperar(SemanticsMatcher("retomada") { ShadowToast.getTextOfLatestToast() == "Retomando em 19:56" })
        regra.esperarPedido("/series/demo/demo123/50121.mkv")
        assertEquals(1, regra.callbacksDaSuperficie().size) // the next episode's player draws on the surface
        // The finished episode's stored position is reset to 0.
        assertEquals(0L, ProgressoManager.carregarEpisodio(context, "501", 1, 2))
        assertEquals("501", RecentesManager.carregarSeries(context).first().id)

        // In the background the player pauses and stores its position; the episode resumes there.
        regra.tocar(3_000)
        // CREATED stops the activity, as when the app goes to the background. The player must
        // pause and save the position of season 2 episode 1 here.
        regra.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        val posicao = ProgressoManager.carregarEpisodio(context, "501", 2, 1)
        assertTrue(posicao >= 2_000)
        regra.tocar(2_000)
        regra.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        regra.voltar()
        regra.esperar("✓ E2 • A Fronteira")
        // Two more seconds in the background moved the stored position by under 500 ms, so
        // playback had stopped.
        assertTrue(ProgressoManager.carregarEpisodio(context, "501", 2, 1) - posicao < 500)
        regra.clicar("TEMPORADA 2")
        regra.clicar("O Retorno")
        // The expected toast uses 00 minutes and two-digit seconds from posicao. This holds only
        // while the position is under a minute, which it is after a few seconds of play.
        regra.esperar(SemanticsMatcher("retomada") { ShadowToast.getTextOfLatestToast() == "Retomando em 00:%02d".format(posicao / 1000) })

        regra.voltar()
        regra.clicar("FAVORITAR")
        assertTrue(ContentFavoritesManager.isSerieFavorita(context, "501"))
        regra.voltar()
        regra.esperar("Ver detalhes")
        regra.voltar()
        regra.esperar("Escolha uma categoria")
    }
}
