/*
 * Shows a dialog that follows a DNS unblocker APK download from a given starting state. While the
 * download runs, the user can cancel it; once it is ready, the user can start the installation;
 * otherwise the dialog can be closed. A polling effect refreshes estadoState from
 * DnsApkDownloadManager.consultar, and all texts and button labels are derived from that state's
 * fase and ativo values. The flags operando, monitorando and confirmarCancelamento are shared with
 * cancelar and fecharOuConfirmar: operando blocks a second action while one is in flight,
 * monitorando stops polling once cancellation starts, and confirmarCancelamento shows a second
 * dialog.
 */
package com.privevia.player.presentation.screen

import android.content.ActivityNotFoundException
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import com.privevia.player.data.DnsApkDownloadManager
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun DnsDownloadDialog(
    estadoInicial: DnsApkDownloadManager.Estado,
    onFechar: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // estadoInicial is read only on first composition, because remember has no key, so later
    // changes to the parameter are ignored.
    val estadoState = remember { mutableStateOf(estadoInicial) }
    val monitorando = remember { mutableStateOf(true) }
    val operando = remember { mutableStateOf(false) }
    val confirmarCancelamento = remember { mutableStateOf(false) }
    // Only the hint uses rememberSaveable, so it survives recreation while the other flags reset.
    val aviso = rememberSaveable { mutableStateOf("") }
    val focoAcao = remember { FocusRequester() }
    val focoConfirmacao = remember { FocusRequester() }

    // Consulta o estado do download a cada 500 ms enquanto estiver ativo; só consulta com a tela ao menos em STARTED.
    LaunchedEffect(Unit) {
        // If the dialog opens on an inactive state, no polling runs at all; the effect is keyed on
        // Unit, so it starts once per dialog.
        if (!monitorando.value || !estadoState.value.ativo) return@LaunchedEffect
        delay(500)
        while (true) {
            // Below STARTED the query is skipped but the loop keeps ticking, so updates resume
            // within 500 ms of the screen returning.
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                val novoEstado = DnsApkDownloadManager.consultar(context)
                // A result arriving after cancelar cleared monitorando is dropped, so a stale poll
                // cannot overwrite the state cancelar writes.
                if (monitorando.value) estadoState.value = novoEstado
            }
            if (!monitorando.value || !estadoState.value.ativo) return@LaunchedEffect
            delay(500)
        }
    }

    // Re-keyed on phase, operando and the confirmation flag, so focus returns to the main button
    // after a phase change, after an operation ends, or after the confirmation dialog closes.
    LaunchedEffect(estadoState.value.fase, operando.value, confirmarCancelamento.value) {
        if (!operando.value && !confirmarCancelamento.value) {
            // Waiting one frame lets the button attach its requester first; runCatching swallows
            // any requestFocus failure.
            withFrameNanos { }
            runCatching { focoAcao.requestFocus() }
        }
    }

    val estado = estadoState.value
    // Back presses and outside taps go through this, so an active download asks for confirmation
    // instead of closing.
    val fecharSeguro = { fecharOuConfirmar(onFechar, operando, estadoState, confirmarCancelamento) }

    AlertDialog(
        onDismissRequest = fecharSeguro,
        title = { Text("Desbloqueador DNS") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(estado.mensagem.ifBlank { "Preparando download..." })
                // A PRONTO download keeps showing its final bar and byte counts.
                if (estado.ativo || estado.fase == DnsApkDownloadManager.Fase.PRONTO) {
                    // A null fracao means the total is unknown, so an indeterminate bar is drawn
                    // instead.
                    estado.fracao?.let { progresso ->
                        LinearProgressIndicator(progress = { progresso }, modifier = Modifier.fillMaxWidth())
                    } ?: LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    val percentual = estado.percentual
                    Text(percentual?.let { "$it%" } ?: "Calculando tamanho total...")
                    // Decimal megabytes are used: for recebidos 2,500,000 and total 10,000,000 the
                    // text reads "2.50 MB de 10.00 MB", with the separator taken from the default
                    // locale.
                    val recebidoMb = estado.recebidos / 1_000_000.0
                    val progressoTexto = if (estado.total > 0) {
                        "%.2f MB de %.2f MB".format(Locale.getDefault(), recebidoMb, estado.total / 1_000_000.0)
                    } else {
                        "%.2f MB recebidos".format(Locale.getDefault(), recebidoMb)
                    }
                    Text(progressoTexto)
                }
                if (estado.fase == DnsApkDownloadManager.Fase.PRONTO) {
                    Text(
                        "Aplicativo: ${estado.nome}\nPacote: ${estado.pacote}\nVersão: ${estado.versao}"
                    )
                    Text(
                        "Validação básica concluída. O Android verificará a assinatura e a compatibilidade na instalação."
                    )
                }
                if (aviso.value.isNotBlank()) {
                    Text(aviso.value)
                }
                if (estado.fase == DnsApkDownloadManager.Fase.ERRO || estado.fase == DnsApkDownloadManager.Fase.CANCELADO) {
                    Text("Para tentar novamente, volte e selecione BAIXAR DESBLOQUEADOR DNS na Home.")
                }
            }
        },
        confirmButton = {
            val textoAcao = when {
                // operando is checked first, so the label shows waiting even while the download is
                // active.
                operando.value -> "AGUARDE..."
                estado.ativo -> "CANCELAR"
                estado.fase == DnsApkDownloadManager.Fase.PRONTO -> "INSTALAR"
                else -> "VOLTAR"
            }
            BotaoDns(textoAcao, focusRequester = focoAcao, enabled = !operando.value) {
                // The handler reads estadoState.value rather than the captured estado, so it acts
                // on the latest polled state.
                if (estadoState.value.ativo) {
                    cancelar(scope, operando, monitorando, confirmarCancelamento, context, onFechar, estadoState)
                } else if (estadoState.value.fase == DnsApkDownloadManager.Fase.PRONTO) {
                    // This disables both buttons and makes dismissal a no-op until the finally
                    // block clears it.
                    operando.value = true
                    aviso.value = ""
                    scope.launch {
                        try {
                            val preparo = DnsApkDownloadManager.prepararInstalacao(context)
                            // A preparation error switches the dialog to ERRO, which turns the
                            // button into VOLTAR and shows the retry hint.
                            preparo.erro?.let { erro ->
                                estadoState.value = estadoState.value.copy(
                                    fase = DnsApkDownloadManager.Fase.ERRO,
                                    mensagem = erro
                                )
                                return@launch
                            }
                            val intent = preparo.intent
                            // If the screen is no longer RESUMED, no activity is started and the
                            // user is asked to press again.
                            if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                                aviso.value = "Selecione INSTALAR novamente quando retornar ao Izy Player."
                                return@launch
                            }
                            // A null intent without an error ends quietly, leaving the dialog
                            // unchanged.
                            if (intent == null) return@launch
                            // The hint is set before startActivity, so it is already visible when
                            // the user comes back.
                            aviso.value = if (preparo.precisaPermissao) {
                                "Autorize o Izy Player nas configurações do Android. Ao voltar, selecione INSTALAR novamente."
                            } else {
                                "Instalador do Android aberto. A instalação depende da sua confirmação nessa tela."
                            }
                            context.startActivity(intent)
                        } catch (e: CancellationException) {
                            // Rethrowing keeps coroutine cancellation from being caught by the
                            // generic Exception branch and shown as a failure.
                            throw e
                        } catch (_: ActivityNotFoundException) {
                            aviso.value = "O dispositivo não disponibilizou o instalador ou a tela de permissão."
                        } catch (_: SecurityException) {
                            aviso.value = "O Android bloqueou a instalação. Verifique as permissões ou restrições do dispositivo."
                        } catch (_: Exception) {
                            aviso.value = "Não foi possível abrir a instalação. Tente novamente."
                        } finally {
                            // This runs on every path, including the early returns, so the buttons
                            // are always re-enabled.
                            operando.value = false
                        }
                    }
                } else {
                    onFechar()
                }
            }
        },
        dismissButton = {
            if (!estado.ativo) {
                // While the download is active, this button is absent, so leaving requires
                // CANCELAR, back, or an outside tap.
                BotaoDns(
                    when (estado.fase) {
                        DnsApkDownloadManager.Fase.PRONTO -> "AGORA NÃO"
                        else -> "FECHAR"
                    },
                    enabled = !operando.value
                ) { onFechar() }
            }
        }
    )

    if (confirmarCancelamento.value) {
        // The effect sits inside the if and is keyed on Unit, so it reruns each time the
        // confirmation appears and focuses CONTINUAR BAIXANDO by default.
        LaunchedEffect(Unit) {
            withFrameNanos { }
            runCatching { focoConfirmacao.requestFocus() }
        }
        AlertDialog(
            onDismissRequest = { confirmarCancelamento.value = false },
            title = { Text("Cancelar download?") },
            text = { Text("Deseja cancelar o download em andamento?") },
            confirmButton = {
                BotaoDns("CANCELAR DOWNLOAD") {
                    // cancelar clears confirmarCancelamento first, which removes this dialog
                    // before the manager call finishes.
                    cancelar(scope, operando, monitorando, confirmarCancelamento, context, onFechar, estadoState)
                }
            },
            dismissButton = {
                BotaoDns("CONTINUAR BAIXANDO", focusRequester = focoConfirmacao) {
                    confirmarCancelamento.value = false
                }
            }
        )
    }
}

/**
 * Wraps a TextButton that tracks its own focus in local state and draws a 2 dp primary-colour
 * border while focused; the focusRequester is attached only when one is passed.
 */
@Composable
internal fun BotaoDns(
    texto: String,
    enabled: Boolean = true,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit
) {
    val isFocused = remember { mutableStateOf(false) }
    val base = Modifier
        .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
        .onFocusChanged { isFocused.value = it.isFocused }
    TextButton(
        onClick = onClick,
        modifier = base,
        enabled = enabled,
        border = if (isFocused.value) {
            BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
        } else {
            null
        }
    ) {
        Text(texto)
    }
}

/**
 * Ignored while another operation runs. Otherwise it stops polling and hides the confirmation,
 * then asks the manager to cancel and stores the returned state. The dialog closes only when that
 * state is CANCELADO; any other phase stays on screen, and since polling is not restarted, it is
 * no longer refreshed.
 */
private fun cancelar(
    scope: CoroutineScope,
    operando: MutableState<Boolean>,
    monitorando: MutableState<Boolean>,
    confirmarCancelamento: MutableState<Boolean>,
    context: Context,
    onFechar: () -> Unit,
    estadoState: MutableState<DnsApkDownloadManager.Estado>
) {
    if (operando.value) return
    operando.value = true
    monitorando.value = false
    confirmarCancelamento.value = false
    scope.launch {
        try {
            val estado = DnsApkDownloadManager.cancelar(context)
            estadoState.value = estado
            if (estado.fase == DnsApkDownloadManager.Fase.CANCELADO) onFechar()
        } finally {
            operando.value = false
        }
    }
}

/**
 * Handles dismissal requests: they are ignored while an operation is in flight, they raise the
 * confirmation while the download is active, and otherwise they close the dialog.
 */
private fun fecharOuConfirmar(
    onFechar: () -> Unit,
    operando: MutableState<Boolean>,
    estadoState: MutableState<DnsApkDownloadManager.Estado>,
    confirmarCancelamento: MutableState<Boolean>
) {
    if (operando.value) return
    if (estadoState.value.ativo) {
        confirmarCancelamento.value = true
    } else {
        onFechar()
    }
}
