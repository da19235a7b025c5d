/*
 * Holds a global-search result, its focus requester, the lifecycle owner, context, pending result
 * and focus holders, and the channel, movie and series callbacks. As a () -> Unit it can be passed
 * wherever a plain click action is expected.
 */
package com.privevia.player.presentation.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.LifecycleOwner
import com.privevia.player.domain.Channel
import com.privevia.player.domain.Movie
import com.privevia.player.domain.Series

private class SolicitarAberturaResultado2(

    private val resultado: ResultadoBuscaGlobal,

    private val focoResultado: FocusRequester,

    private val lifecycleOwner: LifecycleOwner,

    private val context: Context,

    private val resultadoPendente: MutableState<ResultadoBuscaGlobal?>,

    private val focoPendente: MutableState<FocusRequester?>,

    private val onAbrirCanal: (Channel) -> Unit,

    private val onAbrirFilme: (Movie) -> Unit,

    private val onAbrirSerie: (Series) -> Unit

) : () -> Unit {

    /**
     * Each invocation calls solicitarAbertura with the values fixed at construction, so the object
     * can be reused without rebuilding.
     */
    override fun invoke() {

        // All nine arguments are passed by name, so the call does not depend on
        // solicitarAbertura's parameter order.
        solicitarAbertura(
            lifecycleOwner = lifecycleOwner,
            context = context,
            resultadoPendente = resultadoPendente,
            focoPendente = focoPendente,
            onAbrirCanal = onAbrirCanal,
            onAbrirFilme = onAbrirFilme,
            onAbrirSerie = onAbrirSerie,
            resultado = resultado,
            focoResultado = focoResultado
        )

    }

}
