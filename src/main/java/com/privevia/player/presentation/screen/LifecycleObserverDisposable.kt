package com.privevia.player.presentation.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Remove o observador de ciclo de vida quando o efeito é descartado. */
internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Removes the observer from the owner given at construction; it must be the same instance
        // that was added.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
