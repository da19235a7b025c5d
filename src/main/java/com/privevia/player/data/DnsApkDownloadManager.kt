/*
 * Drives one APK download through the system DownloadManager and keeps its id and random file name
 * in private preferences, so later calls can resume, inspect or remove the same session. Each
 * public suspend function moves to the IO dispatcher and takes one shared mutex, so starting,
 * querying, cancelling and preparing installation never interleave on that stored session. A
 * successful row is checked in several ways: as a zip with a manifest, as a package Android can
 * parse that has a signer, and against the reported size. Failures come back as Estado or
 * Instalacao values with user-facing messages, and only coroutine cancellation is rethrown.
 */
package com.privevia.player.data

import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Gerencia o download e a validação do APK do Desbloqueador DNS. */
object DnsApkDownloadManager {
    /**
     * Preferences file holding two keys: "id" is the DownloadManager id, read as -1 when absent,
     * and "arquivo" is the session file name.
     */
    private const val PREFS = "izy_dns_download"
    private const val URL_APK = "https://downloads.example/downloads/purple.dns.apk"
    /**
     * Serializes the public operations. It is not reentrant, so the internal helpers must never
     * take it again.
     */
    private val mutex = Mutex()

    enum class Fase { INICIANDO, BAIXANDO, PAUSADO, PRONTO, ERRO, CANCELADO }

    data class Estado(
        val fase: Fase = Fase.INICIANDO,
        val recebidos: Long = 0,
        val total: Long = -1,
        val mensagem: String = "",
        val nome: String = "",
        val pacote: String = "",
        val versao: String = "",
    ) {
        /**
         * True while the download may still progress. PRONTO, ERRO and CANCELADO are terminal.
         */
        val ativo: Boolean get() = fase in setOf(Fase.INICIANDO, Fase.BAIXANDO, Fase.PAUSADO)
        /**
         * PRONTO is always 1, even with an unknown total. Otherwise a fraction exists only when
         * total is positive: 512 of 2048 gives 0.25, while a total of -1 gives null, which means
         * indeterminate progress.
         */
        val fracao: Float? get() = when {
            fase == Fase.PRONTO -> 1f
            total > 0 -> (recebidos.toDouble() / total).coerceIn(0.0, 1.0).toFloat()
            else -> null
        }
        /**
         * Truncates rather than rounds: 0.256 becomes 25.6, then 25. It is null whenever fracao is
         * null.
         */
        val percentual: Int? get() = fracao?.times(100f)?.toInt()?.coerceIn(0, 100)
    }

    /**
     * Exactly one outcome is filled in: the installer intent, a settings intent with
     * precisaPermissao, or an erro message.
     */
    data class Instalacao(
        val intent: Intent? = null,
        val precisaPermissao: Boolean = false,
        val erro: String? = null,
    )

    /**
     * Inicia um novo download ou reaproveita a sessão salva enquanto ela não
     * estiver em erro ou cancelada.
     */
    suspend fun iniciarPorAcaoUsuario(context: Context): Estado = withContext(Dispatchers.IO) {
        /**
         * With no stored id, a new session starts. Otherwise the stored session is queried and
         * reused unless it is in ERRO or CANCELADO, in which case it is removed and replaced. The
         * inner executar turns a failing query into ERRO, which triggers a restart instead of
         * ending the outer call.
         */
        mutex.withLock {
            executar {
                if (prefs(context).getLong("id", -1L) < 0) iniciarInterno(context)
                else executar { consultarInterno(context) }.let {
                    if (it.fase == Fase.ERRO || it.fase == Fase.CANCELADO) {
                        removerInterno(context)
                        iniciarInterno(context)
                    } else {
                        it
                    }
                }
            }
        }
    }

    /**
     * Read-only, yet it still takes the mutex, so it never sees a session half-written by iniciar
     * or cancelar.
     */
    suspend fun consultar(context: Context): Estado = withContext(Dispatchers.IO) {
        mutex.withLock { executar { consultarInterno(context) } }
    }

    suspend fun cancelar(context: Context): Estado = withContext(Dispatchers.IO) {
        mutex.withLock {
            executar {
                // If removal throws, executar returns ERRO with that message instead of CANCELADO.
                removerInterno(context)
                Estado(
                    fase = Fase.CANCELADO,
                    mensagem = "Download cancelado.",
                )
            }
        }
    }

    private fun iniciarInterno(context: Context): Estado {
        // A random UUID yields only hex digits and hyphens, which matches the pattern that arquivo
        // enforces.
        val nomeSessao = "purple-dns-${UUID.randomUUID()}.apk"
        val destino = arquivo(context, nomeSessao)
        // Fails before enqueuing when the FileProvider cannot serve the destination, so no
        // download starts that could not later be handed to the installer.
        context.verificarProvider(destino)
        val request = DownloadManager.Request(Uri.parse(URL_APK))
            .setTitle("Desbloqueador DNS")
            .setDescription("Baixando o aplicativo Purple DNS")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
            )
            .setDestinationInExternalFilesDir(
                context.applicationContext,
                Environment.DIRECTORY_DOWNLOADS,
                nomeSessao,
            )
            .setAllowedOverMetered(true)
        val gerenciador = downloads(context)
        val id = gerenciador.enqueue(request)
        // commit is synchronous, so the id is stored before returning. If the save fails, the
        // enqueued download is removed, so no transfer runs without a saved session.
        val salvou = prefs(context).edit()
            .putLong("id", id)
            .putString("arquivo", nomeSessao)
            .commit()
        if (!salvou) {
            gerenciador.remove(id)
            error("Não foi possível guardar a sessão do download.")
        }
        // Returned without querying. The next consultar reports the real progress.
        return Estado(fase = Fase.BAIXANDO, mensagem = "Aguardando início da transferência...")
    }

    private fun removerInterno(context: Context) {
        val preferencias = prefs(context)
        val id = preferencias.getLong("id", -1L)
        val nomeSessao = preferencias.getString("arquivo", null)
        if (id >= 0) {
            val gerenciador = downloads(context)
            // verificarSessao runs before remove, so a mismatching row throws and its download is
            // left alone. A null cursor skips the system entry, and only the file and preferences
            // are cleared.
            gerenciador.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.verificarSessao(context)
                    gerenciador.remove(id)
                }
            }
        }
        nomeSessao?.let { nome ->
            val arquivo = arquivo(context, nome)
            // A missing file is fine. A failed delete throws before the preferences are cleared,
            // so the session stays for a retry.
            if (arquivo.exists() && !arquivo.delete()) error("Não foi possível remover o arquivo do DNS.")
        }
        if (!preferencias.edit().clear().commit()) error("Não foi possível encerrar a sessão.")
    }

    private fun consultarInterno(context: Context): Estado {
        val id = prefs(context).getLong("id", -1L)
        // Having no session is reported as CANCELADO. prepararInstalacao passes this message on as
        // its error.
        if (id < 0) return Estado(Fase.CANCELADO, mensagem = "Nenhum download em andamento.")
        val gerenciador = downloads(context)
        gerenciador.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
            if (!cursor.moveToFirst()) {
                return Estado(
                    fase = Fase.ERRO,
                    mensagem = "O download não está mais disponível. Tente novamente.",
                )
            }
            cursor.verificarSessao(context)
            // Negative byte counts clamp to 0. The total stays raw, so -1 (unknown) leads fracao
            // to return null.
            val recebidos = cursor.getLong(
                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            ).coerceAtLeast(0L)
            val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val motivo = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
            // Pending and running rows both fall to the else branch and show as BAIXANDO.
            return when (status) {
                // validar throws IllegalStateException from its checks. The caller's executar
                // turns these into ERRO with the check's message.
                DownloadManager.STATUS_SUCCESSFUL -> validar(context, total)
                DownloadManager.STATUS_FAILED -> Estado(
                    fase = Fase.ERRO,
                    recebidos = recebidos,
                    total = total,
                    mensagem = erroDownload(motivo),
                )
                DownloadManager.STATUS_PAUSED -> Estado(
                    fase = Fase.PAUSADO,
                    recebidos = recebidos,
                    total = total,
                    mensagem = when (motivo) {
                        DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "Aguardando conexão Wi-Fi."
                        DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "Aguardando conexão com a internet."
                        else -> "Download pausado. O Android tentará continuar."
                    },
                )
                else -> Estado(
                    fase = Fase.BAIXANDO,
                    recebidos = recebidos,
                    total = total,
                    mensagem = "Baixando Desbloqueador DNS...",
                )
            }
        }
        // Reached only when the query returns a null cursor.
        return Estado(Fase.ERRO, mensagem = "O download não está mais disponível. Tente novamente.")
    }

    /**
     * Confirms the cursor row belongs to this session. Its source URI must equal URL_APK, and once
     * a local file is assigned it must be the session file. Canonical paths make the same file in
     * a different written form compare equal.
     */
    private fun Cursor.verificarSessao(context: Context) {
        check(
            getString(getColumnIndexOrThrow(DownloadManager.COLUMN_URI)) == URL_APK
        ) { "A sessão salva não corresponde ao download do DNS." }
        val nomeSessao = prefs(context).getString("arquivo", null)
            ?: error("Arquivo do DNS não identificado.")
        val destinoEsperado = arquivo(context, nomeSessao).canonicalFile
        val localAtual = getString(getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
        // Sem URI local ainda não há destino a conferir.
        check(
            localAtual == null || (
                Uri.parse(localAtual).scheme == "file" &&
                    Uri.parse(localAtual).path?.let { File(it).canonicalFile } == destinoEsperado
                )
        ) { "O destino salvo não corresponde ao arquivo do DNS." }
    }

    private fun validar(context: Context, total: Long): Estado {
        val nome = prefs(context).getString("arquivo", null)
            ?: error("Arquivo do download não identificado.")
        val arquivo = arquivo(context, nome)
        check(arquivo.isFile && arquivo.length() > 0L) { "O APK está ausente ou vazio. Baixe novamente." }
        // A total of zero or less is treated as unknown and skips the comparison. A total of 2048
        // against a 2047-byte file fails.
        check(total <= 0L || arquivo.length() == total) { "O tamanho do APK está incorreto. Baixe novamente." }
        // A non-zip file makes ZipFile throw a ZipException, which is not an
        // IllegalStateException, so the user sees the generic message.
        ZipFile(arquivo).use { zip ->
            val manifest = zip.getEntry("AndroidManifest.xml")
            check(manifest != null && !manifest.isDirectory && manifest.size > 0L) {
                "O arquivo recebido não é um APK válido."
            }
        }

        // API 28 and later use signing certificates, and older versions fall back to the
        // deprecated signatures flag.
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        val info = context.packageManager.getPackageArchiveInfo(arquivo.absolutePath, flags)
            ?: error("O Android não conseguiu ler o APK. Baixe novamente.")
        val aplicacao = info.applicationInfo ?: error("Metadados do APK ausentes.")
        // Rejects an APK whose package name is blank or equal to this app's own package.
        check(
            !info.packageName.isNullOrBlank() && info.packageName != context.packageName
        ) { "O APK recebido não corresponde a um aplicativo DNS externo." }
        check(aplicacao.minSdkVersion <= Build.VERSION.SDK_INT) { "Este APK exige uma versão mais recente do Android." }
        val assinado = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Passes when at least one signer is reported for the APK contents.
            info.signingInfo?.apkContentsSigners?.isNotEmpty() == true
        } else {
            @Suppress("DEPRECATION")
            info.signatures?.isNotEmpty() == true
        }
        check(assinado) { "Não foi possível identificar a assinatura do APK." }
        // Aponta os metadados para o APK baixado antes de carregar o rótulo.
        aplicacao.sourceDir = arquivo.absolutePath
        aplicacao.publicSourceDir = arquivo.absolutePath
        // Rechecks that the provider can serve the file before the APK is reported ready.
        context.verificarProvider(arquivo)
        return Estado(
            fase = Fase.PRONTO,
            recebidos = arquivo.length(),
            total = arquivo.length(),
            mensagem = "Download concluído. Confirme para abrir o instalador do Android.",
            nome = aplicacao.loadLabel(context.packageManager).toString(),
            pacote = info.packageName,
            versao = info.versionName ?: "Não informada",
        )
    }

    /**
     * Resolves this app's own fileprovider authority and requires it to be unexported, to grant
     * URI permissions and to belong to this package, then builds the content URI. getUriForFile
     * throws IllegalArgumentException for a file outside the provider's configured paths.
     */
    private fun Context.verificarProvider(apk: File): Uri {
        val authority = "$packageName.fileprovider"
        val provider = packageManager.resolveContentProvider(authority, 0)
            ?: error("FileProvider indisponível.")
        check(
            !provider.exported &&
                provider.grantUriPermissions &&
                provider.packageName == packageName
        )
        return FileProvider.getUriForFile(this, authority, apk)
    }

    /**
     * Revalidates through consultarInterno on every call instead of trusting an earlier PRONTO, so
     * changes to the file since then are caught.
     */
    suspend fun prepararInstalacao(context: Context): Instalacao = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                val estado = consultarInterno(context)
                if (estado.fase != Fase.PRONTO) {
                    return@withContext Instalacao(erro = estado.mensagem.ifBlank { "O APK ainda não está pronto." })
                }
                // On Android 8 and later, installing needs the user's per-app permission. Without
                // it, a settings intent for this package is returned, and the caller must call
                // again after it is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !context.packageManager.canRequestPackageInstalls()
                ) {
                    val ajustes = Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}"),
                    )
                    return@withContext Instalacao(intent = ajustes, precisaPermissao = true)
                }
                val nome = prefs(context).getString("arquivo", null)
                    ?: error("APK não encontrado.")
                val uri = context.verificarProvider(arquivo(context, nome))
                // The read grant is carried by both the flag and clipData, so it reaches the
                // installer activity that receives the URI.
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    clipData = ClipData.newRawUri("Desbloqueador DNS", uri)
                }
                Instalacao(intent = intent)
            } catch (erro: CancellationException) {
                throw erro
            } catch (_: Exception) {
                Instalacao(
                    erro = "Não foi possível validar o APK ou preparar a instalação. Baixe novamente.",
                )
            }
        }
    }

    /**
     * Uses applicationContext so the preferences and the service never hold on to an Activity.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun downloads(context: Context) =
        context.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /**
     * The pattern rejects any stored name containing "/" or "..", so the path stays inside the
     * app's downloads folder. require throws IllegalArgumentException, which executar maps to its
     * generic message.
     */
    private fun arquivo(context: Context, nome: String): File {
        require(nome.matches(Regex("purple-dns-[a-f0-9-]+\\.apk")))
        return File(
            context.applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: error("Armazenamento indisponível."),
            nome,
        )
    }

    /**
     * Exceptions from check and error carry a user-facing message that is shown as is. Any other
     * exception gets the generic text, and cancellation passes through.
     */
    private inline fun executar(acao: () -> Estado): Estado = try {
        acao()
    } catch (erro: CancellationException) {
        throw erro
    } catch (erro: IllegalStateException) {
        Estado(Fase.ERRO, mensagem = erro.message ?: "Não foi possível concluir a operação.")
    } catch (_: Exception) {
        Estado(
            fase = Fase.ERRO,
            mensagem = "Não foi possível acessar o download ou validar o APK. Tente novamente.",
        )
    }

    /**
     * Named DownloadManager reasons come first. Codes from 400 to 599 are shown as HTTP statuses,
     * so 404 reads "erro HTTP 404", and any other code is shown raw.
     */
    private fun erroDownload(motivo: Int): String = when (motivo) {
        DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "O arquivo de destino já existe. Tente novamente."
        DownloadManager.ERROR_INSUFFICIENT_SPACE -> "Espaço insuficiente para baixar o APK."
        DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "O servidor redirecionou o download muitas vezes."
        DownloadManager.ERROR_HTTP_DATA_ERROR -> "A transferência foi interrompida por um erro de rede."
        DownloadManager.ERROR_DEVICE_NOT_FOUND -> "Armazenamento indisponível."
        DownloadManager.ERROR_FILE_ERROR -> "Não foi possível gravar o APK."
        DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "O servidor recusou o download."
        in 400..599 -> "O servidor respondeu com erro HTTP $motivo."
        else -> "Não foi possível baixar o APK (código $motivo)."
    }
}
