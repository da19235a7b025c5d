package com.privevia.player

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.privevia.player.presentation.screen.SplashScreen
import com.privevia.player.ui.theme.IzyPlayerTheme

object MainActivityContent {
    /**
     * Held with remember rather than saved state, so recreating the activity shows the splash
     * again. Once onFinalizada fires, the login flow replaces it.
     */
    private val splashOrLoginContent: @Composable () -> Unit = {
        val showSplash = remember { mutableStateOf(true) }
        if (showSplash.value) {
            SplashScreen(
                onFinalizada = {
                    showSplash.value = false
                }
            )
        } else {
            LoginFlow()
        }
    }
    val themeContent: @Composable (() -> Unit) = {
        IzyPlayerTheme(
            content = splashOrLoginContent
        )
    }
    val updateAvailableContent: @Composable (() -> Unit) = {
        Text(text = "Atualização disponível")
    }
}
