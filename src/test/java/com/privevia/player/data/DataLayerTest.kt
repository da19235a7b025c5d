/*
 * Calls the data layer's services directly, without the UI, against the local IPTV server from
 * StandIns or one the test starts itself. @Before resets StandIns and sets the server, user and
 * password in LoginData, which every loader reads. Each test therefore starts from a valid account
 * and changes only what it needs. The tests cover the live, movie and series loaders, credentials
 * that need escaping, a failing category in the global movie load, a dead server, the account
 * lookup, the update and activation services, and the login storage.
 */
package com.privevia.player.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.privevia.player.domain.Category
import com.privevia.player.domain.Movie
import com.privevia.player.domain.Series
import com.privevia.player.presentation.screen.carregarFilmesGlobais
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.IptvStandIn
import stubs.StandIns

/** The loaders and services of data/ against the stand-ins, with their error paths. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun conta() {
        StandIns.iniciar()
        LoginData.servidor = StandIns.iptv.url
        LoginData.usuario = "demo"
        LoginData.senha = "demo123"
    }

    @Test
    fun liveLoadersAndAccountCheck() = runBlocking {
        assertTrue(IptvApiService.autenticar())
        assertEquals(listOf("Notícias", "Esportes", "Adultos +18"), IptvApiService.carregarCategorias().map { it.name })
        val canais = IptvApiService.carregarCanais("1")
        assertEquals(listOf("101", "102"), canais.map { it.id })
        // Stream addresses are built from the server, the stream type, user, password, id and
        // extension.
        assertEquals("${StandIns.iptv.url}/live/demo/demo123/101.ts", canais[0].streamUrl)
        assertEquals("1", canais[0].category)
        assertEquals(listOf("Jornal da Manhã", "Previsão do Tempo"), IptvApiService.carregarEpg("101").map { it.titulo })
        // An unknown stream answers 404: no programmes, no exception.
        assertTrue(IptvApiService.carregarEpg("999").isEmpty())

        LoginData.senha = "errada"
        // With a wrong password, autenticar answers false instead of throwing.
        assertFalse(IptvApiService.autenticar())
        // The channel list has no catch: the refused account's object body is not an array.
        try {
            IptvApiService.carregarCanais("1"); fail()
        } catch (_: Exception) {
        }
    }

    @Test
    fun movieAndSeriesLoaders() = runBlocking {
        // The Manager may give the server with a trailing slash: what the loaders register is still found.
        LoginData.servidor = StandIns.iptv.url + "/"
        assertEquals(listOf("10", "11", "12"), IptvApiService.carregarCategoriasFilmes().map { it.id })
        val filmes = IptvApiService.carregarFilmes("10")
        assertEquals(listOf("Aventura na Selva", "Perseguição Final"), filmes.map { it.name })
        // The base server, without the trailing slash, is still how the stream address starts.
        assertEquals("${StandIns.iptv.url}/movie/demo/demo123/1002.mkv", filmes[1].streamUrl)
        val detalhes = IptvApiService.carregarDetalhesFilme(Movie("1002", "Perseguição Final", "", "", "10"))
        assertEquals("Um policial contra o relógio.", detalhes.plot)
        assertEquals("2019", detalhes.year)

        assertEquals(listOf("Drama", "Adultos"), IptvApiService.carregarCategoriasSeries().map { it.name })
        val series = IptvApiService.carregarSeries("20")
        assertEquals(listOf("501", "502"), series.map { it.id })
        assertEquals("Amigos atravessam o continente.", IptvApiService.carregarDetalhesSerie(series[0]).plot)
        val episodios = IptvApiService.carregarEpisodiosSerie("501")
        assertEquals(listOf("50111", "50112", "50121", "50122"), episodios.map { it.id })
        assertEquals("${StandIns.iptv.url}/series/demo/demo123/50121.mkv", episodios[2].streamUrl)
        assertEquals("De volta à estrada.", episodios[2].info)
        // The series and movie loaders register each item in CategoriasHistoricoManager, where it
        // can be looked up by type and id.
        assertNotNull(CategoriasHistoricoManager.obterConteudo(CategoriasHistoricoManager.Tipo.SERIES, "501"))
        assertNotNull(CategoriasHistoricoManager.obterConteudo(CategoriasHistoricoManager.Tipo.FILMES, "1002"))
    }

    @Test
    fun credentialsWithReservedCharactersReachTheServerAndItsStreams() = runBlocking {
        val senha = "a&b #1+"
        val catalogo = File.createTempFile("catalogo", ".json")
        // The catalogue file is copied with its password replaced by one holding &, space, # and
        // +, each of which has a special meaning in a URL.
        catalogo.writeText(File("../stubs/catalogo.json").readText().replace("\"demo123\"", JSONObject.quote(senha)))
        val iptv = IptvStandIn(catalogo)
        // Opens an address and returns its HTTP status, always disconnecting afterwards.
        fun abrir(url: String) = (URL(url).openConnection() as HttpURLConnection).run { try { responseCode } finally { disconnect() } }
        try {
            LoginData.servidor = iptv.url
            LoginData.senha = senha
            assertTrue(IptvApiService.autenticar())
            // A 200 shows that the stream address carries the password in a form the server
            // matches.
            assertEquals(200, abrir(IptvApiService.carregarCanais("1")[0].streamUrl))
            assertEquals(listOf("Jornal da Manhã", "Previsão do Tempo"), IptvApiService.carregarEpg("101").map { it.titulo })
            assertEquals(200, abrir(IptvApiService.carregarFilmes("10")[0].streamUrl))
            assertEquals("501", IptvApiService.carregarSeries("20")[0].id)
            assertEquals("8.4", IptvApiService.carregarDetalhesSerie(Series("501", "", "", "20")).rating)
            assertEquals(200, abrir(IptvApiService.carregarEpisodiosSerie("501")[0].streamUrl))
        } finally {
            // Stops the test's own server even if an assertion fails.
            iptv.parar()
        }
    }

    @Test
    fun aFailingMovieCategoryEmptiesTheSearchCatalogueOnlyAndTheSearchLoadGoesOn() = runBlocking {
        val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Lists categories 1 and 2 and answers category 1 with one movie. Everything else,
        // category 2 included, gets a 500.
        servidor.createContext("/") { troca ->
            val consulta = troca.requestURI.query
            val corpo = when {
                "get_vod_categories" in consulta -> "[{\"category_id\":\"1\"},{\"category_id\":\"2\"}]"
                "category_id=1" in consulta -> "[{\"stream_id\":\"7\",\"name\":\"X\"}]"
                else -> null
            }
            // A length of 0 makes HttpServer send the body chunked, so a body of any length works.
            troca.sendResponseHeaders(if (corpo == null) 500 else 200, 0)
            troca.responseBody.use { it.write(corpo.orEmpty().toByteArray()) }
        }
        servidor.start()
        try {
            LoginData.servidor = "http://127.0.0.1:${servidor.address.port}"
            // One failed category gives an empty result for the whole global load, dropping the
            // movie from category 1 too, and throws no exception.
            assertEquals(emptyList<Movie>(), carregarFilmesGlobais(null))
            // The failure did not cancel the calling coroutine.
            assertTrue(isActive)
        } finally {
            servidor.stop(0)
        }
    }

    @Test
    fun serverDownMakesCategoryLoaderThrow() = runBlocking {
        // This loader has no fallback: an unreachable server reaches the caller as an exception.
        LoginData.servidor = "http://127.0.0.1:9"
        try {
            IptvApiService.carregarCategorias(); fail()
        } catch (_: Exception) {
        }
    }

    @Test
    fun accountLookupMapsEachAnswer() {
        // An empty user yields the fill-in message.
        assertEquals("Informe usuário e senha para entrar.", ConsultarServidorAutomaticoDetalhado("", "x").consultar().mensagemErro)
        val recusado = ConsultarServidorAutomaticoDetalhado("demo", "errada").consultar()
        assertNull(recusado.servidor)
        assertTrue(recusado.mensagemErro.startsWith("Usuário ou senha inválidos"))
        // A valid account yields the server address from StandIns and its vencimento.
        val servidor = ConsultarServidorAutomaticoDetalhado("demo", "demo123").consultar().servidor!!
        assertEquals(StandIns.iptv.url, servidor.url)
        assertEquals(1924905600L, servidor.vencimento)
    }

    @Test
    fun updateServiceReadsTheOfferAndActivationIsRefused() = runBlocking {
        // The default offer file offers nothing: the query still succeeds, with disponivel false.
        val semOferta = AppUpdateService.consultar()
        assertTrue(semOferta.sucesso)
        assertFalse(semOferta.disponivel)

        val arquivo = File.createTempFile("oferta", ".json")
        arquivo.writeText(
            JSONObject().put("update_available", true).put(
                "update", JSONObject().put("version_name", "3.1").put("version_code", 31).put("download_url", "https://x/a.apk").put("mandatory", true)
            ).toString()
        )
        StandIns.manager.atualizacao = arquivo
        try {
            val oferta = AppUpdateService.consultar()
            assertEquals(31, oferta.codigoVersao)
            assertTrue(oferta.obrigatoria)
            assertEquals("https://x/a.apk", oferta.urlDownload)
        } finally {
            // Restored even on failure, so later tests see the default offer.
            StandIns.manager.atualizacao = File("../stubs/atualizacao.json")
        }

        val registro = DeviceActivationService.registrar("aparelho-1")
        assertFalse(registro.sucesso)
        // Activation is refused, and the message starts with the HTTP status.
        assertTrue(registro.mensagem.startsWith("HTTP 403"))
    }

    @Test
    fun loginPreferencesKeepThePasswordEncryptedAndReadItBack() {
        assertTrue(LoginPreferences.salvarAcessoValidado(context, "demo", "demo123", StandIns.iptv.url, true))
        val salvas = LoginPreferences.carregar(context)
        assertEquals("demo123", salvas.senha)
        assertTrue(salvas.autoEntrar)
        // Every stored login value is read as text. None may equal the plain password, yet
        // carregar returns it, so it is stored in another form and turned back on read.
        val guardado = context.getSharedPreferences("izy_player_login", Context.MODE_PRIVATE).all.values.map { it.toString() }
        assertFalse(guardado.any { it == "demo123" })
    }
}
