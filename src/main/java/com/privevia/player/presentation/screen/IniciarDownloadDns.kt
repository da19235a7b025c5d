/*
 * Starts the DNS APK download from a user action, stores the returned initial state and shows the
 * download UI.
 */
package com.privevia.player.presentation.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.privevia.player.data.DnsApkDownloadManager

internal suspend fun Context.iniciarDownloadDns(
    estadoInicialDns: MutableState<DnsApkDownloadManager.Estado>,
    mostrarDownloadDns: MutableState<Boolean>,
    iniciandoDownloadDns: MutableState<Boolean>
) {
    try {
        estadoInicialDns.value = DnsApkDownloadManager.iniciarPorAcaoUsuario(this)
        mostrarDownloadDns.value = true
    } finally {
        iniciandoDownloadDns.value = false
    }
}
