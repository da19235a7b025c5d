/*
 * Seeds progress, content favourites and a channel favourite through the data managers once the
 * catalogue has loaded. It then recreates the activity and checks each row and item. It also
 * checks that an adult favourite asks for the PIN before its details open, and that a
 * continue-watching item requests the movie's stream.
 */
package com.privevia.player

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.privevia.player.data.ContentFavoritesManager
import com.privevia.player.data.FavoritesManager
import com.privevia.player.data.ProgressoManager
import com.privevia.player.domain.Channel
import com.privevia.player.domain.Movie
import com.privevia.player.domain.Series
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    init { StandIns.iniciar() }

    @get:Rule
    val regra = regraDoApp()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun rowsShowWhatWasWatchedAndFavouritedAndAnAdultItemAsksForThePin() {
        regra.entrar()
        // The catalogue has loaded once the recommendations show; the history gates need its categories.
        regra.esperar("FILMES RECOMENDADOS")
        val perseguicao = Movie("1002", "Perseguição Final", "", "x", "10", genre = "Ação", duration = "01:40:00")
        ProgressoManager.prepararFilme(context, perseguicao)
        // A position of 600_000 out of 6_000_000 ms, a tenth of the movie, so it is partly
        // watched.
        ProgressoManager.salvarFilmeCompleto(context, "1002", perseguicao.name, "", "x", 600_000, 6_000_000)
        ContentFavoritesManager.adicionarFilme(context, Movie("1001", "Aventura na Selva", "", "x", "10", genre = "Ação"))
        ContentFavoritesManager.adicionarFilme(context, Movie("1201", "Filme Noturno", "", "x", "12", genre = "Adulto"))
        ContentFavoritesManager.adicionarSerie(context, Series("501", "Aventura Sem Fim", "", "20"))
        FavoritesManager.alternar(context, Channel("101", "Jornal 24h", "", "x", "1"))
        // The rows are checked only after a recreate, so they come from storage rather than from
        // the screen built before the seeding.
        regra.activityRule.scenario.recreate()

        regra.esperar("CONTINUAR ASSISTINDO FILMES")
        for (linha in listOf("CANAIS FAVORITOS", "Jornal 24h", "FILMES FAVORITOS", "Aventura na Selva", "SÉRIES FAVORITAS", "Aventura Sem Fim")) {
            regra.esperar(linha)
        }
        regra.clicar("Filme Noturno")
        regra.esperar("Conteúdo protegido")
        // A wrong PIN keeps the prompt, and the details open only after the right one.
        regra.digitarPin("1111")
        regra.esperar("PIN incorreto. Tente novamente.")
        regra.digitarPin("0000")
        regra.esperar("ASSISTIR AGORA")
        regra.esperar("Filme Noturno")

        // Back to the home; continue watching opens the player on the movie's stream.
        regra.voltar()
        regra.clicar("Perseguição Final")
        regra.esperarPedido("/movie/demo/demo123/1002.mkv")
    }
}
