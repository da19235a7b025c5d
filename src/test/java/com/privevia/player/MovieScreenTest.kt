package com.privevia.player

import android.content.Context
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ApplicationProvider
import com.privevia.player.data.ContentFavoritesManager
import com.privevia.player.data.ProgressoManager
import com.privevia.player.data.RecentesManager
import com.privevia.player.domain.Movie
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
    val regra = regraDoApp()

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

        // A stored position near the end: the player resumes there, the movie ends, its progress goes and the next one plays.
        regra.clicar("Ação")
        regra.esperar("Aventura na Selva")
        ProgressoManager.prepararFilme(context, Movie("1001", "Aventura na Selva", "", "x", "10", genre = "Ação, Aventura"))
        ProgressoManager.salvarFilmeCompleto(context, "1001", "Aventura na Selva", "", "x", 6_716_000, 6_720_000)
        regra.clicar("Aventura na Selva")
        regra.clicar("ASSISTIR AGORA")
        regra.esperarPedido("/movie/demo/demo123/1002.mkv")
        assertEquals(1, regra.callbacksDaSuperficie().size) // the next movie's player draws on the surface; the old one is released
        assertEquals(0L, ProgressoManager.carregarFilme(context, "1001"))
        assertEquals("1002", RecentesManager.carregarFilmes(context).first().id)

        // Progress is stored while it plays; Back returns to the grid, on the movie that played.
        regra.tocar(3_000)
        regra.voltar()
        regra.esperar("Buscar filme")
        assertTrue(ProgressoManager.carregarFilme(context, "1002") >= 2_000)

        // Typing keeps the focus in the search field, once the grid has put it back on the movie's card.
        regra.tocar(300)
        regra.digitar("Buscar filme", "persegui")
        regra.esperarSumir("Aventura na Selva")
        regra.tocar(300)
        regra.onNode(hasSetTextAction()).assertIsFocused()
        regra.clicar("Perseguição Final")
        regra.esperar("Um policial contra o relógio.")
        regra.esperar("2019")
        regra.clicar("FAVORITAR")
        assertTrue(ContentFavoritesManager.isFilmeFavorito(context, "1002"))
    }
}
