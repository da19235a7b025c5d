/*
 * Checks the typed PIN through the parental control manager on the IO dispatcher, off the main
 * thread, and returns whether it matched.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privevia.player.data.ParentalControlManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun dialogoPinBuscaGlobalCorreto(
    context: Context,
    pin: MutableState<String>
): Boolean = withContext(Dispatchers.IO) {
    ParentalControlManager.verifyPin(context, pin.value)
}
