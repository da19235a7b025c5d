/*
 * Cleanup for the series screen's disposable effect: on disposal it detaches the lifecycle
 * observer and cancels any series load job still stored in carregamento.
 */
package com.privevia.player.presentation.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import kotlinx.coroutines.Job

class SeriesScreenOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val carregamento: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        carregamento.value?.cancel()
    }
}
