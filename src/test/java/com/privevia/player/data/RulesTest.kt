/*
 * Drives the data managers directly with the Robolectric application context and asserts their
 * outcomes, one rule set per test. Before every test the parental session is locked and the same
 * server and user pair is written to LoginData and passed to CategoriasHistoricoManager, which
 * records movie category "10" as "Ação" and "12" as "Adultos". The later assertions rely on that
 * table, with "12" standing for adult content. A movie becomes known content through filme, which
 * registers each movie it builds, so a test that expects a save to be kept calls it first.
 */
package com.privevia.player.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.privevia.player.domain.Category
import com.privevia.player.domain.Movie
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: PIN, classification, history, progress gates, recommendations, EPG text. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Read anew on each access, so every call gets the Robolectric application context of the
     * running test.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun conta() {
        // The tests pass these same two strings to registrar and registrarConteudo, so LoginData
        // and the category history name one account.
        LoginData.servidor = "http://regras"
        LoginData.usuario = "regras"
        // Locks the session before each test so that the unlock at 42 cannot carry into another
        // test's shouldBlock checks.
        ParentalControlManager.lockSession()
        CategoriasHistoricoManager.registrar(
            "http://regras", "regras", CategoriasHistoricoManager.Tipo.FILMES,
            listOf(Category("10", "Ação"), Category("12", "Adultos"))
        )
    }

    @Test
    fun parentalPinDefaultsChangesAndGuards() {
        // With no PIN ever set, "0000" verifies, and createPin at 35 returns false in that state.
        assertTrue(ParentalControlManager.verifyPin(context, "0000"))
        assertFalse(ParentalControlManager.createPin(context, "1111"))
        // A wrong old PIN and a new PIN with a letter both return false and change nothing, since
        // 38 still succeeds with "0000".
        assertFalse(ParentalControlManager.changePin(context, "9999", "1234"))
        assertFalse(ParentalControlManager.changePin(context, "0000", "12a4"))
        assertTrue(ParentalControlManager.changePin(context, "0000", "1234"))
        assertFalse(ParentalControlManager.verifyPin(context, "0000"))
        // While the session is locked, an adult-looking title is blocked, but a family title must
        // not be flagged as adult.
        assertTrue(ParentalControlManager.shouldBlock(context, "Filme Erótico"))
        assertFalse(ParentalControlManager.isAdultContent("Hotel Transilvânia"))
        // Unlocking with the current PIN lifts blocking, so even "XXX" passes at 43.
        assertTrue(ParentalControlManager.unlockSession(context, "1234"))
        assertFalse(ParentalControlManager.shouldBlock(context, "XXX"))
        // Disabling the control needs the current PIN, so the replaced "0000" is refused and
        // "1234" works.
        assertFalse(ParentalControlManager.setEnabled(context, false, "0000"))
        assertTrue(ParentalControlManager.setEnabled(context, false, "1234"))
        assertFalse(ParentalControlManager.shouldBlock(context, "XXX"))
    }

    @Test
    fun classificationByNameThenByCategory() {
        val t = CategoriasHistoricoManager.Tipo.FILMES
        assertEquals(CategoriasHistoricoManager.Classificacao.ADULTO, CategoriasHistoricoManager.classificar(t, "10", "Sexy Night"))
        assertEquals(CategoriasHistoricoManager.Classificacao.ADULTO, CategoriasHistoricoManager.classificar(t, "12", "Noite"))
        assertEquals(CategoriasHistoricoManager.Classificacao.PERMITIDO, CategoriasHistoricoManager.classificar(t, "10", "Ação total"))
        assertEquals(CategoriasHistoricoManager.Classificacao.DESCONHECIDO, CategoriasHistoricoManager.classificar(t, "77", "Sem categoria"))
    }

    /**
     * Besides building the Movie, registers its id, category and name as FILMES content for the
     * test account.
     */
    private fun filme(id: String, categoria: String = "10", nome: String = "Filme $id") = Movie(id, nome, "", "u$id", categoria)
        .also { CategoriasHistoricoManager.registrarConteudo("http://regras", "regras", CategoriasHistoricoManager.Tipo.FILMES, it.id, categoria, nome) }

    /**
     * Ids 1 to 22 are added in turn; with a cap of 20 and the newest first, 1 and 2 fall off,
     * leaving 22 down to 3.
     */
    @Test
    fun recentsKeepTwentyNewestFirstOnceEachAndNoAdult() {
        (1..22).forEach { RecentesManager.adicionarFilme(context, filme("$it")) }
        // Re-adding "5" moves it to the front instead of duplicating it, so the list becomes 5,
        // 22, 21 … 3, still 20 long.
        RecentesManager.adicionarFilme(context, filme("5"))
        // "99" is in the adult category "12", so it is never stored.
        RecentesManager.adicionarFilme(context, filme("99", categoria = "12"))
        val recentes = RecentesManager.carregarFilmes(context).map { it.id }
        assertEquals(20, recentes.size)
        assertEquals(listOf("5", "22", "21"), recentes.take(3))
        assertFalse("99" in recentes)
        assertFalse("1" in recentes)
    }

    @Test
    fun progressIsKeptOnlyForKnownAllowedContent() {
        // "p1" is not registered yet, so the save is dropped and loading gives 0.
        ProgressoManager.salvarFilmeCompleto(context, "p1", "Filme p1", "", "u", 5_000, 60_000)
        assertEquals(0L, ProgressoManager.carregarFilme(context, "p1"))

        // Registering "p1" through filme makes the identical save at 79 stick, and it then appears
        // among the movies in progress.
        filme("p1")
        ProgressoManager.salvarFilmeCompleto(context, "p1", "Filme p1", "", "u", 5_000, 60_000)
        assertEquals(5_000L, ProgressoManager.carregarFilme(context, "p1"))
        assertEquals(listOf("p1"), ProgressoManager.carregarFilmesEmAndamento(context).map { it.movieId })

        // "p2" is registered, but in the adult category, so its position reads back as 0.
        filme("p2", categoria = "12")
        ProgressoManager.salvarFilmeCompleto(context, "p2", "Filme p2", "", "u", 5_000, 60_000)
        assertEquals(0L, ProgressoManager.carregarFilme(context, "p2"))
    }

    @Test
    fun recommendationsScoreGenreCategoryAndRating() {
        // The watched movie: genres Ação and Drama, category "10".
        val visto = Movie("a", "Visto", "", "", "10", genre = "Ação, Drama")
        val catalogo = listOf(
            visto,
            Movie("b", "Mesmo gênero", "", "", "11", genre = "Drama", rating = "6"),
            Movie("c", "Mesma categoria bem avaliado", "", "", "10", genre = "Comédia", rating = "8"),
            Movie("d", "Nada em comum", "", "", "99", genre = "Terror", rating = "9"),
            Movie("e", "Tudo em comum", "", "", "10", genre = "Ação / Drama", rating = "7.5")
        )
        // "e" shares both genres (split on "/" as well as ",") and the category. "b" shares only
        // Drama, yet outranks "c", which has the same category and a higher rating. "d" has
        // nothing in common but is still listed, last despite its rating of 9. The watched "a"
        // itself is left out.
        assertEquals(listOf("e", "b", "c", "d"), RecomendacoesManager.recomendarFilmes(catalogo, listOf(visto)).map { it.id })
    }

    @Test
    fun epgTextIsDecodedOnlyWhenItReadsAsText() {
        // Valid Base64 of UTF-8 text is decoded.
        assertEquals("Jornal da Manhã", IptvApiService.decodificarTextoEpg("Sm9ybmFsIGRhIE1hbmjDow=="))
        // An input that does not decode to readable text comes back unchanged.
        assertEquals("Ol==", IptvApiService.decodificarTextoEpg("Ol=="))
        // Even well-formed Base64 is kept as given when its bytes do not read as text.
        assertEquals("AAAAAAAA", IptvApiService.decodificarTextoEpg("AAAAAAAA"))
        // Blank input gives an empty string, not the spaces.
        assertEquals("", IptvApiService.decodificarTextoEpg("   "))
    }
}
