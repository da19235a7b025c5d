/*
 * Downloads an APK update with the system DownloadManager into the app's own external Downloads
 * folder, then opens the package installer on it through a FileProvider content URI. Shared state
 * lives in this singleton: the current download id, the one registered completion receiver, a
 * pending-install flag and a fallback error callback. Control runs from baixarEInstalar to the
 * completion broadcast, then to verificarDownloadFinalizado, which polls until the download
 * succeeds or fails, then to prepararInstalacao and abrirInstalador. If the app may not install
 * packages yet, the settings screen is opened instead, and only a later call to
 * continuarInstalacaoPendente finishes the install. consultarProgresso can be polled on its own to
 * show progress.
 */
package com.privevia.player.data

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppUpdateDownloader {
    /**
     * The name is fixed, so each download overwrites the same path, and
     * continuarInstalacaoPendente can rebuild the path without a stored File.
     */
    private const val APK_FILE_NAME = "izy-player-update.apk"

    /**
     * -1 means nothing has been enqueued, and consultarProgresso returns null in that case. The
     * value is not reset after a download finishes, so progress queries keep reporting the last
     * download.
     */
    private var downloadId: Long = -1L

    private var receiver: BroadcastReceiver? = null
    /**
     * True only from the moment prepararInstalacao sends the user to the install-permission screen
     * until continuarInstalacaoPendente finds the APK and hands it to the installer, or gives up.
     */
    private var instalacaoPendente = false
    /**
     * Used by continuarInstalacaoPendente when its caller passes no callback; cleared once the
     * installer activity has been started.
     */
    private var onErroPendente: ((String) -> Unit)? = null

    /**
     * Returns as soon as the download is enqueued; every later outcome is reported only through
     * onErro, and onDownloadIniciado fires only after enqueue succeeds.
     */
    fun baixarEInstalar(
        context: Context,
        url: String,
        onDownloadIniciado: (() -> Unit)? = null,
        onErro: ((String) -> Unit)? = null,
    ) {
        try {
            if (url.isBlank()) {
                onErro?.invoke("URL da atualiza\u00e7\u00e3o inv\u00e1lida.")
                return
            }

            val applicationContext = context.applicationContext
            val downloadsDir = applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            if (downloadsDir == null) {
                onErro?.invoke("N\u00e3o foi poss\u00edvel acessar a pasta de downloads.")
                return
            }

            val apkFile = File(downloadsDir, APK_FILE_NAME)
            // Removing a leftover APK keeps the existence checks in prepararInstalacao and
            // abrirInstalador from accepting a file from an earlier run.
            if (apkFile.exists()) {
                apkFile.delete()
            }

            instalacaoPendente = false
            onErroPendente = onErro

            val manager = applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Any receiver from an earlier call is unregistered first, because it reads the shared
            // downloadId and would otherwise also react to the new download's broadcast.
            removerReceiver(applicationContext)

            val novoReceiver = object : BroadcastReceiver() {
                override fun onReceive(receiverContext: Context, intent: Intent) {
                    if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return

                    val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                    // downloadId is read when the broadcast arrives, not captured here, so it
                    // already holds the value assigned by enqueue below.
                    if (completedId != downloadId) return

                    verificarDownloadFinalizado(receiverContext.applicationContext, manager, apkFile, onErro)
                }
            }

            receiver = novoReceiver
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            // From Android 13 a runtime-registered receiver needs an explicit export flag; it is
            // exported because the completion broadcast comes from the download provider, not from
            // this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                applicationContext.registerReceiver(novoReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                applicationContext.registerReceiver(novoReceiver, filter)
            }

            // DownloadManager.Request throws IllegalArgumentException for a URI that is not http
            // or https; the catch below reports that through onErro.
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle("Atualiza\u00e7\u00e3o do IZY Player")
                .setDescription("Baixando nova vers\u00e3o...")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(
                    applicationContext,
                    Environment.DIRECTORY_DOWNLOADS,
                    APK_FILE_NAME
                )
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)

            downloadId = manager.enqueue(request)
            onDownloadIniciado?.invoke()
        } catch (error: Exception) {
            // Any setup failure unregisters the receiver, so no receiver stays registered without
            // an enqueued download.
            val applicationContext = context.applicationContext
            removerReceiver(applicationContext)
            onErro?.invoke("Erro ao iniciar download: ${error.javaClass.simpleName}")
        }
    }

    /**
     * Reads the row for downloadId. On success it unregisters the receiver and schedules
     * installation; on failure it unregisters and reports. Any other status (pending, running,
     * paused, or -1 when the column is missing) re-posts the check every 500 ms on the main
     * looper, so a paused download keeps being polled until it ends.
     */
    private fun verificarDownloadFinalizado(
        context: Context,
        downloadManager: DownloadManager,
        apkFile: File,
        onErro: ((String) -> Unit)?,
    ) {
        try {
            val query = DownloadManager.Query().setFilterById(downloadId)
            downloadManager.query(query).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    val statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    // -1 is not a DownloadManager status, so a missing column lands in the else
                    // branch and polling continues.
                    val status = if (statusColumn >= 0) cursor.getInt(statusColumn) else -1

                    when (status) {
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            removerReceiver(context)
                            // Installation is posted to the main looper 700 ms later rather than
                            // run inside the broadcast callback.
                            Handler(Looper.getMainLooper()).postDelayed({
                                prepararInstalacao(context, apkFile, onErro)
                            }, 700)
                        }

                        DownloadManager.STATUS_FAILED -> {
                            removerReceiver(context)
                            onErro?.invoke("N\u00e3o foi poss\u00edvel baixar a atualiza\u00e7\u00e3o.")
                        }

                        else -> {
                            // Still running: poll again shortly
                            Handler(Looper.getMainLooper()).postDelayed({
                                verificarDownloadFinalizado(context, downloadManager, apkFile, onErro)
                            }, 500)
                        }
                    }
                } else {
                    // No row for the id ends the flow here with an error and no further polling.
                    onErro?.invoke("N\u00e3o foi poss\u00edvel verificar o download.")
                    removerReceiver(context)
                }
            }
        } catch (error: Exception) {
            removerReceiver(context)
            onErro?.invoke("Erro ao finalizar atualiza\u00e7\u00e3o: ${error.javaClass.simpleName}")
        }
    }

    /**
     * From Android 8 the app must be allowed to install unknown apps. Without that, it records the
     * pending state and the callback, then opens settings. Below Android 8 it goes straight to the
     * installer.
     */
    private fun prepararInstalacao(
        context: Context,
        apkFile: File,
        onErro: ((String) -> Unit)?,
    ) {
        try {
            if (!apkFile.exists()) {
                onErro?.invoke("O arquivo da atualiza\u00e7\u00e3o n\u00e3o foi encontrado.")
                return
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val podeInstalar = context.packageManager.canRequestPackageInstalls()
                if (!podeInstalar) {
                    instalacaoPendente = true
                    onErroPendente = onErro
                    abrirPermissaoInstalacao(context)
                    return
                }
            }

            instalacaoPendente = false
            abrirInstalador(context, apkFile, onErro)
        } catch (error: Exception) {
            onErro?.invoke("N\u00e3o foi poss\u00edvel preparar a instala\u00e7\u00e3o: ${error.javaClass.simpleName}")
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the context here is the application context, not an
     * Activity. Any exception from startActivity reaches prepararInstalacao's catch.
     */
    private fun abrirPermissaoInstalacao(context: Context) {
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        ).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * Does nothing unless an install is pending. If permission is still missing it returns with
     * the flag left set, so a later call can retry. The caller's callback takes precedence over
     * the stored one.
     */
    fun continuarInstalacaoPendente(
        context: Context,
        onErro: ((String) -> Unit)? = null,
    ) {
        if (!instalacaoPendente) return

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val podeInstalar = context.packageManager.canRequestPackageInstalls()
                if (!podeInstalar) return
            }

            val downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            if (downloadsDir == null) {
                instalacaoPendente = false
                (onErro ?: onErroPendente)?.invoke("N\u00e3o foi poss\u00edvel acessar o APK da atualiza\u00e7\u00e3o.")
                return
            }

            val apkFile = File(downloadsDir, APK_FILE_NAME)
            if (!apkFile.exists()) {
                instalacaoPendente = false
                (onErro ?: onErroPendente)?.invoke("O arquivo da atualiza\u00e7\u00e3o n\u00e3o foi encontrado.")
                return
            }

            // The flag is cleared before the delayed launch, so repeated calls inside the 500 ms
            // window do not open the installer twice.
            instalacaoPendente = false
            val callback = onErro ?: onErroPendente
            Handler(Looper.getMainLooper()).postDelayed({
                abrirInstalador(context, apkFile, callback)
            }, 500)
        } catch (error: Exception) {
            (onErro ?: onErroPendente)?.invoke(
                "N\u00e3o foi poss\u00edvel continuar a atualiza\u00e7\u00e3o: ${error.javaClass.simpleName}"
            )
        }
    }

    /**
     * Builds a content URI for the APK and starts the installer. getUriForFile throws
     * IllegalArgumentException when no provider with that authority has paths covering the file;
     * that case is reported through onErro.
     */
    private fun abrirInstalador(
        context: Context,
        apkFile: File,
        onErro: ((String) -> Unit)?,
    ) {
        try {
            if (!apkFile.exists()) {
                onErro?.invoke("O arquivo da atualiza\u00e7\u00e3o n\u00e3o foi encontrado.")
                return
            }

            val fileUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile
            )

            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(fileUri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI that this app owns.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }

            context.startActivity(installIntent)
            // The stored callback is cleared only when startActivity returned without throwing.
            onErroPendente = null
        } catch (error: Exception) {
            onErro?.invoke("N\u00e3o foi poss\u00edvel abrir o instalador: ${error.javaClass.simpleName}")
        }
    }

    private fun removerReceiver(context: Context) {
        // Exceptions from unregistering, such as a receiver that is already unregistered, are
        // ignored; the field is always cleared afterwards.
        val current = receiver ?: return
        try {
            context.unregisterReceiver(current)
        } catch (_: Exception) {
        }
        receiver = null
    }

    /**
     * Queries on the IO dispatcher. It returns null when nothing was enqueued, when the cursor is
     * null or empty, or on any error. A CancellationException is rethrown so coroutine
     * cancellation still propagates.
     */
    suspend fun consultarProgresso(context: Context): ProgressoDownload? = withContext(Dispatchers.IO) {
        val id = downloadId
        if (id < 0L) return@withContext null

        try {
            val manager = context.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val cursor = manager.query(DownloadManager.Query().setFilterById(id))
                ?: return@withContext null
            cursor.use {
                if (!it.moveToFirst()) {
                    null
                } else {
                    // Negative downloaded counts are clamped to 0. The total is kept as reported,
                    // so an unknown size arrives non-positive and makes fracao null.
                    ProgressoDownload(
                        it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                            .coerceAtLeast(0L),
                        it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
                        it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)),
                    )
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
    }

    /**
     * A snapshot of one DownloadManager row; the flags below derive only from status.
     */
    data class ProgressoDownload(
        val baixados: Long,
        val total: Long,
        val status: Int,
    ) {
        val concluido: Boolean
            get() = status == DownloadManager.STATUS_SUCCESSFUL

        val pausado: Boolean
            get() = status == DownloadManager.STATUS_PAUSED

        val falhou: Boolean
            get() = status == DownloadManager.STATUS_FAILED

        // Download progress between 0 and 1, or null when the total size is unknown
        val fracao: Float?
            get() {
                if (concluido) return 1.0f
                // Example: 3,000,000 of 12,000,000 bytes gives 0.25. A total of -1 gives null
                // unless the status is successful, which returns 1.0 first.
                if (total > 0L) {
                    return (baixados.toDouble() / total).coerceIn(0.0, 1.0).toFloat()
                }
                return null
            }
    }
}
