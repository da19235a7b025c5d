/*
 * Renders one channel card per list index. Clicking any card sets both shared flags to true, which
 * lets the caller open favorites and live TV.
 */
package com.privevia.player.presentation.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.privevia.player.domain.Channel

class CanaisItem(
    private val items: List<Channel>,
    private val modoCompacto: Boolean,
    private val abrirFavoritosHome: MutableState<Boolean>,
    private val abrirTvAoVivo: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Conteudo(index: Int) {
        val canal = items[index]

        CardCanalFavoritoHome(

            canal = canal,
            compacto = modoCompacto,

            onClick = remember {
                {

                    abrirFavoritosHome.value = true

                    abrirTvAoVivo.value = true

                }
            }

        )
    }
}
