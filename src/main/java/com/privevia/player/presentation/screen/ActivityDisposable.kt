/*
 * Effect cleanup that sets the activity back to landscape and visible system UI; a null activity
 * makes it do nothing.
 */
package com.privevia.player.presentation.screen

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class ActivityDisposable(
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // Assigning this value clears any other UI flags that were set.
        activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }
}
