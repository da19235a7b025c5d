package com.privevia.player

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

import com.privevia.player.data.AppUpdateDownloader

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manterTelaAtiva()

        setContent(content = ComposableSingletonsMainActivityKt.themeContent)
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume, not only on creation.
        manterTelaAtiva()
        // Runs on every resume, so a pending install continues whenever the user returns to the
        // activity.
        AppUpdateDownloader.continuarInstalacaoPendente(this)
    }

    private fun manterTelaAtiva() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.keepScreenOn = true
    }
}
