/*
 * Shows the login form and runs sign-in, either once automatically from saved credentials or when
 * the user presses the button. The UI state is seeded from the stored preferences. executarLogin
 * is the single path for both triggers: it checks the input, looks up the server for the
 * credentials, fills LoginData, authenticates, saves the access and, when the account or server
 * changed, wipes the previous user's local data. When isLoggedIn turns true, the composable shows
 * HomeScreen instead of the form. HomeScreen gets a logout lambda that clears LoginData, reloads
 * the fields from preferences and turns auto-entry off.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privevia.player.R
import com.privevia.player.data.ContentFavoritesManager
import com.privevia.player.data.FavoritesManager
import com.privevia.player.data.HomeCacheManager
import com.privevia.player.data.IptvApiService
import com.privevia.player.data.LoginData
import com.privevia.player.data.LoginPreferences
import com.privevia.player.data.ProgressoManager
import com.privevia.player.data.RecentesManager
import kotlinx.coroutines.launch

/**
 * Gates every auto-entry behaviour. When false, the auto-login effect returns at once, and none of
 * the button path, the success path or logout reads or writes the auto-enter flag.
 */
private const val LOGIN_MANAGER_HABILITADO = true

/**
 * Holds all the login state in remembered MutableStates and passes them by reference to
 * executarLogin, which mutates them from a coroutine. onLoginStateChanged receives every value
 * isLoggedIn takes, starting with the initial false.
 */
@Composable
fun LoginScreen(
    onLoginStateChanged: (Boolean) -> Unit = {}
) {
    val context = LocalContext.current
    // Read once per time this composable enters composition. Later preference writes do not
    // refresh this snapshot, which is why logout calls carregar again instead of reusing it.
    val credenciaisSalvas = remember { LoginPreferences.carregar(context) }

    // The field states are seeded from the snapshot only; typing never writes back to preferences
    // until a login succeeds.
    val user = remember {
        mutableStateOf(credenciaisSalvas.usuario)
    }

    val password = remember {
        mutableStateOf(credenciaisSalvas.senha)
    }

    val server = remember {
        mutableStateOf(credenciaisSalvas.servidor)
    }

    val rememberAccess = remember {
        mutableStateOf(credenciaisSalvas.lembrar)
    }

    val autoEnterEnabled = remember {
        mutableStateOf(credenciaisSalvas.autoEntrar)
    }

    // Tracks focus of the password-visibility Box it is attached to, not the ENTRAR button, and
    // switches that Box's border and background.
    val botaoEntrarFocado = remember {
        mutableStateOf(false)
    }

    // Attached to the visibility toggle Box; the password field requests it on D-pad right.
    val botaoEntrarFocusRequester = remember {
        FocusRequester()
    }

    val senhaFocusRequester = remember {
        FocusRequester()
    }

    val btnFocusRequester = remember {
        FocusRequester()
    }

    val mostrarSenha = remember {
        mutableStateOf(false)
    }

    // Set true only by a successful executarLogin and false only by logout; it decides between the
    // form and HomeScreen.
    val isLoggedIn = remember {
        mutableStateOf(false)
    }

    // True for the whole network round trip. It disables both fields and the button and makes
    // executarLogin return early on a second call.
    val isAuthenticating = remember {
        mutableStateOf(false)
    }

    val authError = remember {
        mutableStateOf("")
    }

    // Set before the attempt is made, so the auto-login is tried at most once for this remembered
    // state even if the effect runs again.
    val autoEnterTried = remember {
        mutableStateOf(false)
    }

    // Scope of this composition for button-triggered logins. It is created above the early return,
    // so it stays alive while HomeScreen is shown.
    val loginScope = rememberCoroutineScope()

    // Placed before the early return so it stays composed after login and still reports the switch
    // back to false on logout.
    LaunchedEffect(isLoggedIn.value) {
        onLoginStateChanged(isLoggedIn.value)
    }

    // Automatic login with the saved credentials, attempted only once
    LaunchedEffect(Unit) {
        if (!LOGIN_MANAGER_HABILITADO) return@LaunchedEffect
        if (autoEnterTried.value) return@LaunchedEffect

        autoEnterTried.value = true

        // Checks the saved snapshot, not the editable fields. Auto-entry needs the flag plus a
        // non-blank username and password. fromButton stays false, so the saved auto-enter
        // preference is left as is.
        if (credenciaisSalvas.autoEntrar &&
            credenciaisSalvas.usuario.isNotBlank() &&
            credenciaisSalvas.senha.isNotBlank()
        ) {
            executarLogin(
                context = context,
                isAuthenticating = isAuthenticating,
                isLoggedIn = isLoggedIn,
                autoEnterEnabled = autoEnterEnabled,
                user = user,
                password = password,
                authError = authError,
                server = server,
                rememberAccess = rememberAccess
            )
        }
    }

    // Empties the in-memory credentials, but the fields are refilled from preferences, so the last
    // saved account reappears in the form. Only the auto-enter flag is turned off, in state and in
    // storage, so the next launch waits on the form instead of signing in again.
    val fazerLogout = remember(context) {
        {
            LoginData.usuario = ""
            LoginData.senha = ""
            LoginData.servidor = ""

            val credenciaisAtualizadas = LoginPreferences.carregar(context)

            user.value = credenciaisAtualizadas.usuario
            password.value = credenciaisAtualizadas.senha
            server.value = credenciaisAtualizadas.servidor
            rememberAccess.value = credenciaisAtualizadas.lembrar

            if (LOGIN_MANAGER_HABILITADO) {
                autoEnterEnabled.value = false
                LoginPreferences.definirAutoEntrar(context, false)
            }

            isAuthenticating.value = false
            authError.value = ""
            // Set last, after every field is reset, so the recomposition that brings back the form
            // already shows the reloaded values and no error.
            isLoggedIn.value = false
        }
    }

    // While logged in, nothing below is composed. acaoEntrar and the form are therefore rebuilt
    // from scratch after logout.
    if (isLoggedIn.value) {
        HomeScreen(fazerLogout)
        return
    }

    // Keyed on scope and context so the same lambda instance is reused across recompositions.
    // fromButton true makes executarLogin switch auto-entry off before validating.
    val acaoEntrar: () -> Unit = remember(loginScope, context) {
        {
            loginScope.launch {
                executarLogin(
                    context = context,
                    isAuthenticating = isAuthenticating,
                    isLoggedIn = isLoggedIn,
                    autoEnterEnabled = autoEnterEnabled,
                    user = user,
                    password = password,
                    authError = authError,
                    server = server,
                    rememberAccess = rememberAccess,
                    fromButton = true
                )
            }
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF050A12),
                        Color(0xFF081827),
                        Color(0xFF10334C)
                    )
                )
            )
    ) {
        // Compact layout below 440dp of available height. For example, 400dp gives a 72dp logo, a
        // 46dp button and top alignment; 600dp gives 165dp, 56dp and centred content.
        val telaPequena = maxHeight < 440.dp

        val tamanhoLogo = if (telaPequena) 72.dp else 165.dp
        val paddingVertical = if (telaPequena) 6.dp else 14.dp
        val paddingHorizontal = if (telaPequena) 18.dp else 28.dp
        val espacoCampos = if (telaPequena) 6.dp else 12.dp
        val alturaBotao = if (telaPequena) 46.dp else 56.dp

        // The vertical scroll keeps the button reachable when the compact layout still exceeds the
        // screen height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = paddingHorizontal,
                    vertical = paddingVertical
                ),
            verticalArrangement = if (telaPequena) {
                Arrangement.Top
            } else {
                Arrangement.Center
            },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.drawable.izy_tv_logo),
                contentDescription = "Logo Izy TV",
                modifier = Modifier.size(tamanhoLogo),
                contentScale = ContentScale.Fit
            )

            Spacer(modifier = Modifier.height(if (telaPequena) 2.dp else 4.dp))

            Text(
                text = "IZY PLAYER",
                color = Color.White,
                fontSize = if (telaPequena) 21.sp else 26.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(if (telaPequena) 1.dp else 3.dp))

            Text(
                text = "Seu melhor streaming TV",
                color = Color.LightGray,
                fontSize = 14.sp
            )

            Spacer(modifier = Modifier.height(if (telaPequena) 8.dp else 20.dp))

            // Any edit clears authError, so a stale failure message disappears as soon as the user
            // corrects the input.
            OutlinedTextField(
                value = user.value,
                onValueChange = {
                    user.value = it
                    authError.value = ""
                },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                enabled = !isAuthenticating.value,
                label = {
                    Text("Usuario")
                },
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    cursorColor = Color(0xFF29B6F6),
                    focusedBorderColor = Color(0xFF29B6F6),
                    unfocusedBorderColor = Color.Gray,
                    focusedLabelColor = Color(0xFF29B6F6),
                    unfocusedLabelColor = Color.LightGray
                )
            )

            Spacer(modifier = Modifier.height(espacoCampos))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Only KeyDown of D-pad right is consumed, moving focus to the visibility toggle.
                // Other keys and every KeyUp are passed on, so normal text editing and other
                // navigation still work.
                OutlinedTextField(
                    value = password.value,
                    onValueChange = {
                        password.value = it
                        authError.value = ""
                    },
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(senhaFocusRequester)
                        .onPreviewKeyEvent { keyEvent ->
                            if (keyEvent.type != KeyEventType.KeyDown) {
                                false
                            } else {
                                when (keyEvent.key) {
                                    Key.DirectionRight -> {
                                        botaoEntrarFocusRequester.requestFocus()
                                        true
                                    }

                                    else -> false
                                }
                            }
                        },
                    singleLine = true,
                    enabled = !isAuthenticating.value,
                    label = {
                        Text("Senha")
                    },
                    visualTransformation = if (mostrarSenha.value) {
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password
                    ),
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        cursorColor = Color(0xFF29B6F6),
                        focusedBorderColor = Color(0xFF29B6F6),
                        unfocusedBorderColor = Color.Gray,
                        focusedLabelColor = Color(0xFF29B6F6),
                        unfocusedLabelColor = Color.LightGray
                    )
                )

                // Toggles password visibility; reachable with the D-pad
                Box(
                    modifier = Modifier
                        .size(if (telaPequena) 50.dp else 58.dp)
                        .focusRequester(botaoEntrarFocusRequester)
                        .onFocusChanged {
                            // Drives the focus highlight below: a 3dp white border and a lighter
                            // fill when focused, and a 1dp translucent border otherwise.
                            botaoEntrarFocado.value = it.isFocused
                        }
                        .border(
                            width = if (botaoEntrarFocado.value) 3.dp else 1.dp,
                            color = if (botaoEntrarFocado.value) {
                                Color.White
                            } else {
                                Color(0xFF29B6F6).copy(alpha = 0.55f)
                            },
                            shape = RoundedCornerShape(14.dp)
                        )
                        .background(
                            color = if (botaoEntrarFocado.value) {
                                Color(0xFF123F5C)
                            } else {
                                Color(0xFF0D2235)
                            },
                            shape = RoundedCornerShape(14.dp)
                        )
                        .onPreviewKeyEvent { keyEvent ->
                            if (keyEvent.type != KeyEventType.KeyDown) {
                                false
                            } else {
                                when (keyEvent.key) {
                                    // Left goes back to the password field. Centre, Enter and
                                    // NumPadEnter toggle visibility the same way a click or tap
                                    // does through clickable. The key is consumed so it doesn't
                                    // also trigger a click.
                                    Key.DirectionLeft -> {
                                        senhaFocusRequester.requestFocus()
                                        true
                                    }

                                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                                        mostrarSenha.value = !mostrarSenha.value
                                        true
                                    }

                                    else -> false
                                }
                            }
                        }
                        .clickable {
                            mostrarSenha.value = !mostrarSenha.value
                        }
                        .focusable(),
                    contentAlignment = Alignment.Center
                ) {
                    // Shows which mode a toggle would switch to: one glyph while the password is
                    // visible, another while it is masked.
                    Text(
                        text = if (mostrarSenha.value) {
                            "🙈"
                        } else {
                            "👁"
                        },
                        color = Color.Unspecified,
                        fontSize = 21.sp
                    )
                }
            }

            Spacer(modifier = Modifier.height(espacoCampos))

            Text(
                text = "O servidor será identificado automaticamente ao entrar.",
                color = Color.LightGray,
                fontSize = 13.sp
            )

            Spacer(modifier = Modifier.height(if (telaPequena) 4.dp else 8.dp))

            // An extra 6dp spacer is added only together with the message, so the layout shifts
            // only when there is an error.
            if (authError.value.isNotBlank()) {
                Spacer(modifier = Modifier.height(6.dp))

                Text(
                    text = authError.value,
                    color = Color(0xFFFF6B6B),
                    fontSize = 13.sp
                )
            }

            Spacer(modifier = Modifier.height(if (telaPequena) 6.dp else 14.dp))

            // Disabled during authentication. executarLogin checks isAuthenticating as well, so a
            // press that slips through still does nothing.
            Button(
                onClick = acaoEntrar,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(alturaBotao)
                    .focusRequester(btnFocusRequester)
                    .focusable(),
                enabled = !isAuthenticating.value,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF0288D1)
                )
            ) {
                // During authentication the label is swapped for a spinner and a connecting text,
                // and the button keeps its size.
                if (isAuthenticating.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(23.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )

                    Spacer(modifier = Modifier.width(12.dp))

                    Text(
                        text = "CONECTANDO...",
                        fontWeight = FontWeight.Bold
                    )
                } else {
                    Text(
                        text = "ENTRAR",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Spacer(modifier = Modifier.height(espacoCampos))

            Text(
                text = "Sua nova forma de ver TV",
                color = Color.LightGray,
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Runs the whole sign-in in this order: guard, input check, server lookup, LoginData setup,
 * authentication, persistence, UI state update, then data wipe if needed. Every failure sets
 * authError and returns. The finally block then clears LoginData and resets isAuthenticating.
 */
internal suspend fun executarLogin(
    context: Context,
    isAuthenticating: MutableState<Boolean>,
    isLoggedIn: MutableState<Boolean>,
    autoEnterEnabled: MutableState<Boolean>,
    user: MutableState<String>,
    password: MutableState<String>,
    authError: MutableState<String>,
    server: MutableState<String>,
    rememberAccess: MutableState<Boolean>,
    fromButton: Boolean = false
) {
    // No-op if a login is already in progress or done, so the auto-login and a button press cannot
    // run the sequence twice.
    if (isAuthenticating.value || isLoggedIn.value) return

    // Done before validation. Even a manual attempt that fails the blank check leaves auto-entry
    // off, and only a success turns it back on.
    if (LOGIN_MANAGER_HABILITADO && fromButton) {
        autoEnterEnabled.value = false
        LoginPreferences.definirAutoEntrar(context, false)
    }

    // Only the username is trimmed; the password is kept as typed. For example, " ana " becomes
    // "ana", while a password of three spaces is blank and is rejected.
    val usuarioInformado = user.value.trim()
    val senhaInformada = password.value

    if (usuarioInformado.isBlank() || senhaInformada.isBlank()) {
        authError.value = "Informe usuario e senha para entrar."
        return
    }

    isAuthenticating.value = true
    authError.value = ""

    try {
        // The server is resolved from the credentials alone. A null server means failure, and the
        // message from the result is shown, or the fallback text if it is blank.
        val resultadoServidor = IptvApiService.consultarServidorAutomaticoDetalhado(
            usuarioInformado,
            senhaInformada
        )

        val servidorEncontrado = resultadoServidor.servidor

        if (servidorEncontrado == null) {
            authError.value = resultadoServidor.mensagemErro.ifBlank {
                "Não foi possível validar o acesso."
            }
            return
        }

        // Compared against what was stored before this login overwrites it. For example, saved
        // user "ana" on server A, now "ana" on server B, gives true, and local data gets wiped.
        val credenciaisAtuais = LoginPreferences.carregar(context)
        val servidorMudou =
            credenciaisAtuais.usuario != usuarioInformado ||
                credenciaisAtuais.servidor != servidorEncontrado.url

        // Filled before autenticar runs, so the authentication call sees these values. On every
        // path that does not reach isLoggedIn = true, the finally block empties them.
        LoginData.usuario = usuarioInformado
        LoginData.senha = senhaInformada
        LoginData.servidor = servidorEncontrado.url

        val autenticado = IptvApiService.autenticar()

        if (!autenticado) {
            authError.value = "Credenciais nao autorizadas pelo servidor."
            return
        }

        // If the access can't be saved, the login fails even though the server accepted it. The
        // finally block then removes the credentials from LoginData.
        val salvouLogin = LoginPreferences.salvarAcessoValidado(
            context,
            usuarioInformado,
            senhaInformada,
            servidorEncontrado.url,
            true
        )

        if (!salvouLogin) {
            authError.value = "Falha ao salvar o acesso com seguranca."
            return
        }

        // The UI states are updated only after the save succeeded, so they never show an access
        // that wasn't stored.
        server.value = servidorEncontrado.url

        if (LOGIN_MANAGER_HABILITADO) {
            autoEnterEnabled.value = true
        }

        rememberAccess.value = true

        // A different account or server must not inherit the previous user's data
        if (servidorMudou) {
            // Done before isLoggedIn flips, so HomeScreen never composes with the previous user's
            // favourites, recents, progress or cache.
            limparDadosDoLoginAnterior(context)
        }

        isLoggedIn.value = true
    } catch (e: Exception) {
        // Any exception from lookup, authentication or saving lands here with a generic message;
        // the finally block below still runs.
        authError.value = "Falha de comunicacao. Tente novamente."
    } finally {
        // Runs after the early returns inside try as well, so failed lookups, rejected credentials
        // and failed saves all leave LoginData empty. isAuthenticating is always reset, which
        // re-enables the form.
        if (!isLoggedIn.value) {
            LoginData.usuario = ""
            LoginData.senha = ""
            LoginData.servidor = ""
        }

        isAuthenticating.value = false
    }
}

/**
 * Clears the per-user stores: favourites, content favourites, recents and playback progress
 * through the context, and the home cache without one.
 */
private fun limparDadosDoLoginAnterior(context: Context) {
    FavoritesManager.limparTudo(context)
    ContentFavoritesManager.limparTudo(context)
    RecentesManager.limparTudo(context)

    ProgressoManager.limparTudo(context)

    HomeCacheManager.limparTudo()
}
