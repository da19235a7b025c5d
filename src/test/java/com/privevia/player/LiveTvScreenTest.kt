/*
 * Walks the live TV screen from category to channel. Search filters the list, a single select
 * plays the channel in preview with its EPG, a long OK favourites it, the adult category needs the
 * PIN, and a second select goes fullscreen. Keys are sent as separate down and up events on the
 * test clock, so the length of a press and the timing of a stray KeyUp can be controlled.
 */
package com.privevia.player

import android.content.Context
import android.view.KeyEvent
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import com.privevia.player.data.FavoritesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class LiveTvScreenTest {
    init { StandIns.iniciar() }

    @get:Rule
    val regra = regraDoApp()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun categoriesChannelsSearchPreviewEpgFavouritePinAndFullscreen() {
        regra.entrar()
        regra.clicar("TV AO VIVO")
        regra.clicar("Notícias")
        regra.esperar("Aventura TV")
        regra.digitar("Buscar canal", "jornal")
        regra.esperarSumir("Aventura TV")

        regra.clicar("Jornal 24h")
        regra.esperarPedido("/live/demo/demo123/101.ts")
        regra.esperar("Jornal da Manhã")
        regra.esperar("Previsão do Tempo")

        // A long OK (700 ms) favourites the channel instead of opening it.
        regra.focar("Jornal 24h")
        regra.tecla(KeyEvent.KEYCODE_DPAD_CENTER)
        // Advanced between down and up so the press lasts past the long-press threshold.
        regra.mainClock.advanceTimeBy(800)
        regra.tecla(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)
        assertTrue(FavoritesManager.isFavorito(context, "101"))
        regra.clicar("FAVORITOS")
        regra.esperar("★ Jornal 24h")

        regra.clicar("Adultos +18")
        regra.esperar("Conteúdo protegido")
        regra.digitarPin("4321")
        regra.esperar("PIN incorreto. Tente novamente.")
        regra.digitarPin("0000")
        regra.esperar("Canal Noturno")

        // Selecting the channel in preview again opens it fullscreen; Up cycles the remembered format.
        regra.clicar("Notícias")
        regra.clicar("Jornal 24h")
        regra.esperar("Formato: AJUSTAR")
        regra.tecla(KeyEvent.KEYCODE_DPAD_UP)
        regra.esperar("Formato: PREENCHER")
        // The chosen format is saved under this preferences key, so it is the one used the next
        // time.
        assertEquals("PREENCHER", context.getSharedPreferences("player_tv_preferencias", Context.MODE_PRIVATE).getString("formato_tela_padrao", null))
        // OK with the panel showing leaves; its KeyUp, 250 ms later, reaches the focused row and must not reopen it.
        regra.tecla(KeyEvent.KEYCODE_DPAD_CENTER)
        regra.tocar(400)
        regra.tecla(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)
        regra.tocar(1_000)
        // Focus is back on the favourite row in the list and the preview EPG shows, so the late
        // KeyUp did not reopen fullscreen.
        regra.onNode(hasText("★ Jornal 24h") and hasClickAction()).assertIsFocused()
        regra.esperar("Previsão do Tempo")
        // A short OK on the row still opens it.
        regra.tecla(KeyEvent.KEYCODE_DPAD_CENTER)
        regra.tecla(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)
        regra.esperar("Formato: PREENCHER")
        regra.voltar()
        regra.esperar("Buscar canal")
        // The first Back leaves fullscreen for the list, and the second leaves the list for the
        // home.
        regra.voltar()
        regra.esperar("INÍCIO")
    }
}
