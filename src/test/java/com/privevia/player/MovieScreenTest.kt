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
class MovieScreenTest {
    init { StandIns.iniciar() }

    @get:Rule
    val regra = createAndroidComposeRule<MainActivity>()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun categoriesPinGridSearchDetailsFavouriteAndPlay() {
        regra.entrar()
        regra.clicar("FILMES", substring = false)
        regra.esperar("RECENTES")

        regra.clicar("Adultos")
        regra.esperar("Categoria protegida")
        regra.digitarPin("9999")
        regra.esperar("PIN incorreto. Tente novamente.")
        regra.digitarPin("0000")
        regra.esperar("Filme Noturno")
        regra.voltar()

        regra.clicar("Ação")
        regra.esperar("Aventura na Selva")
        regra.digitar("Buscar filme", "persegui")
        regra.esperarSumir("Aventura na Selva")

        regra.clicar("Perseguição Final")
        regra.esperar("Um policial contra o relógio.")
        regra.esperar("2019")
        regra.clicar("FAVORITAR")
        assertTrue(ContentFavoritesManager.isFilmeFavorito(context, "1002"))

        regra.clicar("ASSISTIR AGORA")
        regra.esperarPedido("/movie/demo/demo123/1002.mkv")
        assertEquals("1002", RecentesManager.carregarFilmes(context).first().id)

        // The player returns to the grid, on the movie that played.
        regra.voltar()
        regra.esperar("Buscar filme")
        regra.esperar("Perseguição Final")
    }
}
