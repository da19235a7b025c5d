/*
 * Cleanup result for a Compose DisposableEffect: leaving composition detaches the lifecycle
 * observer and cancels any channel-loading job still held in the shared state.
 */
package com.privevia.player.presentation.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job

class CargaCanaisDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val cargaCanaisJob: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // A null job, or one already finished, makes this a no-op.
        cargaCanaisJob.value?.cancel()
    }
}
