/*
 * Exercises the player listeners and the channel update handler outside Compose. Each is built
 * from plain mutable states, its ExoPlayer callbacks or handler calls are fired by hand, and those
 * states are read back. Each listener gets a real ExoPlayer from the Robolectric context and a
 * MainScope, and the tests seed stored progress through ProgressoManager. The movie and episode
 * tests first register the account and category in CategoriasHistoricoManager, because progress
 * for unregistered content is not kept (see RulesTest).
 */
package com.privevia.player.presentation.screen

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.privevia.player.data.CategoriasHistoricoManager
import com.privevia.player.data.LoginData
import com.privevia.player.data.ProgressoManager
import com.privevia.player.domain.Category
import com.privevia.player.domain.Channel
import com.privevia.player.domain.Episode
import com.privevia.player.domain.Movie
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules inside the player and live TV pieces: reconnection reset, favourites list, resume, end, next. */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Built on first access; JUnit creates a new PlayerRulesTest for each test, so each test gets
     * its own ExoPlayer.
     */
    private val player by lazy { ExoPlayer.Builder(context).build() }

    // The states written here queue Compose's apply of the global snapshot on the main looper. It runs before Robolectric
    // empties the looper, or it would never be queued again for the screen tests after this one (see Regra).
    @After
    fun fim() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun liveReadyResetsReconnectionAndFavouritesListFollowsChanges() {
        // These states start mid-reconnection: attempt 3, reconnecting, a buffering start time and
        // a pending job.
        val tentativa = mutableIntStateOf(3)
        val reconectando = mutableStateOf(true)
        val inicioBuffering = mutableLongStateOf(123L)
        val tarefa = mutableStateOf<Job?>(Job())
        // The constructor takes its states by position; only the four above are asserted.
        val ouvinte = LiveTvPlayerListener(
            mutableLongStateOf(0L), tarefa, mutableStateOf(true), reconectando, tentativa, inicioBuffering,
            mutableStateOf(""), context, MainScope(), mutableStateOf(null), mutableStateOf(false), mutableStateOf(false), player
        )
        // Reaching READY resets the attempt count, the reconnecting flag and the buffering start,
        // and drops the job reference.
        ouvinte.onPlaybackStateChanged(Player.STATE_READY)
        assertEquals(0, tentativa.intValue)
        assertFalse(reconectando.value)
        assertEquals(0L, inicioBuffering.longValue)
        assertTrue(tarefa.value == null)

        val a = Channel("1", "A", "", "u1", "c")
        val b = Channel("2", "B", "", "u2", "c")
        val canais = mutableStateOf(listOf(a))
        val preview = mutableStateOf<Channel?>(a)
        val erro = mutableStateOf("")
        val foco = mutableStateOf<String?>(null)
        // "__favoritos__" as the selected category makes canais the favourites list, so the
        // handler edits it as favourites are toggled.
        val atualizar = ChannelUpdateHandler(
            mutableStateOf(null), mutableStateOf("__favoritos__"), canais, context, mutableStateOf(false), mutableStateOf(true),
            preview, mutableLongStateOf(0L), mutableStateOf(null), mutableStateOf(false), mutableStateOf(false),
            mutableIntStateOf(0), mutableLongStateOf(0L), foco, erro
        )
        // Marking "B" as a favourite appends it after "A".
        atualizar(b, true)
        assertEquals(listOf("1", "2"), canais.value.map { it.id })
        // Unmarking "A", the channel in preview, clears the preview and moves focus to the
        // remaining "2".
        atualizar(a, false)
        assertEquals(listOf("2"), canais.value.map { it.id })
        assertEquals(null, preview.value)
        assertEquals("2", foco.value)
        // Unmarking the last favourite leaves the list empty and sets this message.
        atualizar(b, false)
        assertEquals("Nenhum canal favorito.", erro.value)
    }

    @Test
    fun movieResumesOnceDropsProgressAtTheEndAndGoesOn() {
        LoginData.servidor = "http://regras"
        LoginData.usuario = "regras"
        // Category "10" is registered as "Ação", a non-adult name, so the progress saved at 193 is
        // kept.
        CategoriasHistoricoManager.registrar("http://regras", "regras", CategoriasHistoricoManager.Tipo.FILMES, listOf(Category("10", "Ação")))
        val filme = Movie("m1", "Filme", "", "u", "10")
        ProgressoManager.prepararFilme(context, filme)
        ProgressoManager.salvarFilmeCompleto(context, "m1", "Filme", "", "u", 9_000, 60_000)
        var proximo = 0
        val seek = mutableStateOf(false)
        // The 9_000 ms resume point comes first; seek starts false.
        val ouvinte = MoviePlayerListener(
            9_000, player, context, filme, { proximo++ }, mutableStateOf(true), mutableLongStateOf(0L), mutableStateOf(false),
            mutableIntStateOf(2), seek, mutableStateOf(false), MainScope(), mutableStateOf(false)
        )
        // On READY the listener marks the resume as done in seek and sets playWhenReady.
        ouvinte.onPlaybackStateChanged(Player.STATE_READY)
        assertTrue(seek.value)
        assertTrue(player.playWhenReady)
        // ENDED deletes the movie's saved position and calls the next-item callback exactly once.
        ouvinte.onPlaybackStateChanged(Player.STATE_ENDED)
        assertEquals(0L, ProgressoManager.carregarFilme(context, "m1"))
        assertEquals(1, proximo)
    }

    @Test
    fun episodeEndMarksWatchedRemovesProgressAndPlaysTheNext() {
        LoginData.servidor = "http://regras"
        LoginData.usuario = "regras"
        CategoriasHistoricoManager.registrar("http://regras", "regras", CategoriasHistoricoManager.Tipo.SERIES, listOf(Category("20", "Drama")))
        // Registers series "s1" in category "20" so that its episode progress saved at 216 is
        // kept.
        CategoriasHistoricoManager.registrarConteudo("http://regras", "regras", CategoriasHistoricoManager.Tipo.SERIES, "s1", "20", "Série")
        val ep1 = Episode("e1", "Um", 1, 1, "u1")
        val ep2 = Episode("e2", "Dois", 1, 2, "u2")
        ProgressoManager.salvarEpisodio(context, "s1", "e1", "Um", 1, 1, "u1", "mp4", 4_000, 50_000)
        var seguinte: Episode? = null
        // ep2 is handed in as the episode after ep1.
        val ouvinte = EpisodeListener(
            4_000, player, context, "s1", ep1, ep2, { seguinte = it }, mutableStateOf(true), mutableLongStateOf(0L),
            mutableStateOf(false), mutableIntStateOf(0), mutableStateOf(false), mutableStateOf(false), MainScope(), mutableStateOf(false)
        )
        // ENDED marks season 1, episode 1 as watched, deletes its saved position and passes ep2 to
        // the callback.
        ouvinte.onPlaybackStateChanged(Player.STATE_ENDED)
        assertTrue(ProgressoManager.episodioFoiConcluido(context, "s1", 1, 1))
        assertEquals(0L, ProgressoManager.carregarEpisodio(context, "s1", 1, 1))
        assertEquals(ep2, seguinte)
    }
}
