package com.privevia.player.presentation.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Detaches the observer when the effect leaves composition, so it stops receiving lifecycle
     * events.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }

}
