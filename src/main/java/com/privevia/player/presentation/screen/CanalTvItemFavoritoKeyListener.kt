/*
 * Handles key events for a channel row. A fresh Enter, NumPad Enter or D-pad center press toggles
 * the channel's favorite through FavoritesManager, stores the result in the shared favorito state
 * and then reports it to onFavoritoAlterado.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.privevia.player.data.FavoritesManager
import com.privevia.player.domain.Channel

// Enter/DPAD_CENTER → favoritar/desfavoritar o canal.
internal class CanalTvItemFavoritoKeyListener(
    private val context: Context,
    private val canal: Channel,
    private val onFavoritoAlterado: (Channel, Boolean) -> Unit,
    private val favorito: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(evento: KeyEvent): Boolean {
            // Only KeyDown acts, and KeyUp is not consumed. The auto-repeated KeyDowns of a held
            // key are consumed without toggling the favorite again.
            return if (
                evento.type == KeyEventType.KeyDown &&
                (evento.key == Key.Enter || evento.key == Key.NumPadEnter || evento.key == Key.DirectionCenter)
            ) {
                if (evento.nativeKeyEvent.repeatCount > 0) return true
                // The result of alternar becomes the favorite state, and the callback reads
                // favorito.value afterwards, so it gets the same value the UI shows.
                favorito.value = FavoritesManager.alternar(context, canal)
                onFavoritoAlterado(canal, favorito.value)
                true
            } else {
                // Returning false lets every other key, and the KeyUp of the OK keys, reach other
                // handlers.
                false
            }
        }
}
