/*
 * Keeps the screen awake, installs the themed content from MainActivityContent and, on each
 * resume, calls AppUpdateDownloader.continuarInstalacaoPendente. LoginFlow shows LoginScreen. Once
 * the user is logged in, it asks AppUpdateService about a newer build and compares it with the
 * installed version code. A newer build opens an update dialog. Pressing the confirm button starts
 * the download, and a polling effect then feeds download progress back into the dialog every 500
 * ms. BotaoAvisoAtualizacao draws the dialog's buttons and fills them when they hold focus.
 */
package com.privevia.player

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.privevia.player.data.AppUpdateDownloader
import com.privevia.player.data.AppUpdateInfo
import com.privevia.player.data.AppUpdateService
import com.privevia.player.presentation.screen.LoginScreen
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied here and again in onResume, so the flag is set once more whenever the activity
        // returns to the foreground.
        manterTelaAtiva()

        setContent(content = MainActivityContent.themeContent)
    }

    override fun onResume() {
        super.onResume()
        manterTelaAtiva()
        // Runs on every resume, including the first one right after onCreate, so the downloader is
        // consulted each time the activity becomes visible again.
        AppUpdateDownloader.continuarInstalacaoPendente(this)
    }

    private fun manterTelaAtiva() {
        // Both the window flag and the decor view's keepScreenOn are set, so the request is made
        // through two routes.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.keepScreenOn = true
    }
}

@Composable
fun LoginFlow() {
    val context = LocalContext.current
    var logado by remember { mutableStateOf(false) }
    var atualizacao by remember { mutableStateOf<AppUpdateInfo?>(null) }
    var atualizacaoIgnorada by remember { mutableStateOf(false) }
    // Key of the polling effect below. Turning it true starts polling, and turning it false
    // cancels the running poll.
    var downloadAtualizacaoIniciado by remember { mutableStateOf(false) }
    // An empty string means there is no error to show. The confirm button clears it before each
    // new download attempt.
    var erroAtualizacao by remember { mutableStateOf("") }
    var progressoDownload by remember { mutableStateOf<AppUpdateDownloader.ProgressoDownload?>(null) }

    // The effect restarts whenever the flag changes. With the flag false it returns at once, so no
    // polling happens before a download starts.
    LaunchedEffect(downloadAtualizacaoIniciado) {
        if (!downloadAtualizacaoIniciado) return@LaunchedEffect

        while (true) {
            val progresso = AppUpdateDownloader.consultarProgresso(context)
            // A null result does not end the loop. It waits another 500 ms and asks again, until
            // the downloader reports progress.
            if (progresso == null) {
                delay(500)
                continue
            }

            progressoDownload = progresso
            // Setting the flag back to false ends this effect and re-enables the ATUALIZAR button.
            // The next click can then retry.
            if (progresso.falhou) {
                erroAtualizacao = "Não foi possível baixar a atualização. Tente novamente."
                downloadAtualizacaoIniciado = false
                return@LaunchedEffect
            }
            // Polling stops, but the flag stays true. The button then reads CONCLUÍDO and stays
            // disabled, and the dialog becomes closable for optional updates.
            if (progresso.concluido) {
                return@LaunchedEffect
            }

            delay(500)
        }
    }

    // Logging out clears the found update and the ignore flag. Each new login therefore runs a
    // fresh check and can show the dialog again.
    LaunchedEffect(logado) {
        if (!logado) {
            atualizacao = null
            atualizacaoIgnorada = false
            return@LaunchedEffect
        }

        val consulta = AppUpdateService.consultar()
        atualizacao = if (consulta.sucesso && consulta.disponivel) {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists from API 28 (P). Older devices fall back to the deprecated
            // int versionCode.
            val versaoAtual = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            // An update counts only if it is strictly newer and has a URL. For example, a server
            // code of 42 against an installed 41 shows the dialog, while 41 against 41 or a blank
            // URL yields null.
            if (consulta.codigoVersao > versaoAtual && consulta.urlDownload.isNotBlank()) consulta else null
        } else {
            null
        }
    }

    LoginScreen(
        onLoginStateChanged = { logado = it }
    )

    if (logado) {
        val info = atualizacao
        // True from the start of a download until the poll reports it complete. While true, the
        // dismiss button is hidden.
        val bloquearFechar = downloadAtualizacaoIniciado && progressoDownload?.concluido != true
        if (info != null && !atualizacaoIgnorada) {
            AlertDialog(
                onDismissRequest = {
                    // Only optional updates can be dismissed, and not while a download is running
                    if (!info.obrigatoria) {
                        // During a download, outside taps or back close the dialog only after
                        // completion. This matches the rule behind bloquearFechar.
                        if (downloadAtualizacaoIniciado) {
                            if (progressoDownload?.concluido == true) {
                                atualizacaoIgnorada = true
                            }
                        } else {
                            atualizacaoIgnorada = true
                        }
                    }
                },
                title = {
                    Text("Atualização disponível")
                },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        // For example, versao "2.1" with a blank message on a mandatory update
                        // gives "Nova versão: 2.1" followed by the mandatory notice, with no empty
                        // message block.
                        val mensagem = buildString {
                            append("Nova versão: ")
                            append(info.versao)
                            if (info.mensagem.isNotBlank()) {
                                append("\n\n")
                                append(info.mensagem)
                            }
                            if (info.obrigatoria) {
                                append("\n\nEsta atualização é obrigatória para continuar.")
                            }
                        }
                        Text(mensagem)

                        if (downloadAtualizacaoIniciado) {
                            val progresso = progressoDownload
                            // With no known fraction, the bar is indeterminate; otherwise it shows
                            // the fraction directly.
                            when (val fracao = progresso?.fracao) {
                                null -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                                else -> LinearProgressIndicator(
                                    progress = { fracao },
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                            val fracaoAtual = progresso?.fracao
                            Text(
                                when {
                                    progresso?.concluido == true -> "Download concluído. Continue no instalador do Android."
                                    progresso?.pausado == true -> progresso.fracao?.let { fracao -> "Download pausado — ${(fracao * 100).toInt()}%" }
                                        ?: "Download pausado. Aguardando conexão..."
                                    fracaoAtual != null -> "Baixando atualização: ${(fracaoAtual * 100).toInt()}%"
                                    else -> "Iniciando download. Aguarde..."
                                }
                            )
                        }

                        // Filled either by the polling effect on failure or by baixarEInstalar's
                        // onErro callback.
                        if (erroAtualizacao.isNotBlank()) {
                            Text(
                                text = erroAtualizacao,
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                },
                confirmButton = {
                    BotaoAvisoAtualizacao(
                        texto = when {
                            // The button is disabled once a download starts. A click clears the
                            // old error and progress, then calls baixarEInstalar. Its
                            // onDownloadIniciado callback sets the flag, which starts polling, and
                            // onErro resets the flag and shows the message.
                            progressoDownload?.concluido == true && downloadAtualizacaoIniciado -> "CONCLUÍDO"
                            downloadAtualizacaoIniciado -> "BAIXANDO..."
                            else -> "ATUALIZAR"
                        },
                        habilitado = !downloadAtualizacaoIniciado,
                        onClick = {
                            erroAtualizacao = ""
                            progressoDownload = null
                            AppUpdateDownloader.baixarEInstalar(
                                context = context,
                                url = info.urlDownload,
                                onDownloadIniciado = { downloadAtualizacaoIniciado = true },
                                onErro = { erro ->
                                    downloadAtualizacaoIniciado = false
                                    progressoDownload = null
                                    erroAtualizacao = erro
                                }
                            )
                        }
                    )
                },
                dismissButton = {
                    if (!info.obrigatoria && !bloquearFechar) {
                        // Shown only for optional updates that are not blocked mid-download. The
                        // label becomes FECHAR after completion. Clicking hides the dialog until
                        // the next login resets atualizacaoIgnorada.
                        BotaoAvisoAtualizacao(
                            texto = if (progressoDownload?.concluido == true) "FECHAR" else "AGORA NÃO",
                            onClick = { atualizacaoIgnorada = true }
                        )
                    }
                }
            )
        }
    }
}

/**
 * Wraps TextButton and draws a filled look only while the button both has focus and is enabled. A
 * disabled button, such as BAIXANDO..., therefore never looks selected.
 */
@Composable
private fun BotaoAvisoAtualizacao(
    texto: String,
    habilitado: Boolean = true,
    onClick: () -> Unit
) {
    // Updated through onFocusChanged on the button's modifier, so the colours follow focus as it
    // moves between the dialog buttons.
    var focused by remember { mutableStateOf(false) }
    val ativo = focused && habilitado

    TextButton(
        onClick = onClick,
        modifier = Modifier.onFocusChanged { focused = it.isFocused },
        enabled = habilitado,
        colors = ButtonDefaults.textButtonColors(
            containerColor = if (ativo) MaterialTheme.colorScheme.primary else Color.Transparent,
            contentColor = if (ativo) {
                // When active, the text uses onPrimary so it stays readable on the
                // primary-coloured background.
                MaterialTheme.colorScheme.onPrimary
            } else {
                MaterialTheme.colorScheme.primary
            }
        ),
        border = if (ativo) {
            // The 2 dp border in the primary colour appears only in the active state; otherwise
            // the button has no border.
            BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
        } else {
            null
        }
    ) {
        Text(texto)
    }
}
