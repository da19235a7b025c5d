package com.privevia.player

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.privevia.player.data.ContentFavoritesManager
import com.privevia.player.data.RecentesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class SeriesScreenTest {
    init { StandIns.iniciar() }

    @get:Rule
    val regra = createAndroidComposeRule<MainActivity>()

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
        regra.digitar("", "aventura")
        regra.esperarSumir("Cidade Cinzenta")
        regra.clicar("Aventura Sem Fim")
        regra.esperar("Amigos atravessam o continente.")
        regra.esperar("TEMPORADA 1")
        regra.clicar("TEMPORADA 2")
        regra.clicar("O Retorno")
        regra.esperarPedido("/series/demo/demo123/50121.mkv")
        assertEquals("501", RecentesManager.carregarSeries(context).first().id)

        regra.voltar()
        regra.clicar("FAVORITAR")
        assertTrue(ContentFavoritesManager.isSerieFavorita(context, "501"))
        regra.voltar()
        regra.esperar("Ver detalhes")
        regra.voltar()
        regra.esperar("Escolha uma categoria")
    }
}
