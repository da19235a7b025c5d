/*
 * Requests focus for the search screen after a 120 ms delay, but only while the lifecycle is at
 * least STARTED.
 */
package com.privevia.player.presentation.screen

import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.delay

internal suspend fun globalSearchScreenFoco(
    lifecycleOwner: LifecycleOwner,
    foco: FocusRequester?
) {
    delay(120)
    if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        // A null requester does nothing, and any exception from requestFocus is swallowed.
        runCatching { foco?.requestFocus() }
    }
}
