/*
 * Tears down the screen effect. The lifecycle callback is unregistered only when both activity and
 * application are non-null. Any loading job is then cancelled, and a null job is skipped.
 */
package com.privevia.player.presentation.screen

import android.app.Activity
import android.app.Application

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

internal class CarregamentoDisposableEffect(
    private val activity: Activity?,
    private val application: Application?,
    private val callback: MovieScreenCallback,
    private val carregamento: MutableState<Job?>
) : DisposableEffectResult {

    override fun dispose() {
        if (activity != null) {
            if (application != null) {
                application.unregisterActivityLifecycleCallbacks(callback)
            }
        }
        carregamento.value?.cancel()
    }
}
