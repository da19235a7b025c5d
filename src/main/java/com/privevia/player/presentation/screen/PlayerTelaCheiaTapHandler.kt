/*
 * Builds a pointer-input block where any tap shows the info overlay and bumps the cycle counter,
 * even if the overlay is already visible, so observers see each tap.
 */
package com.privevia.player.presentation.screen

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal fun tapMostrarInformacoesHandler(
    mostrarInformacoes: MutableState<Boolean>,
    cicloInformacoes: MutableIntState
): suspend PointerInputScope.() -> Unit = {
    detectTapGestures {
        mostrarInformacoes.value = true
        cicloInformacoes.intValue += 1
    }
}
