/*
 * Only records the channel's id as the focus target. It does not select, preview or authorize the
 * channel.
 */
package com.privevia.player.presentation.screen

import androidx.compose.runtime.MutableState

import com.privevia.player.domain.Channel

internal class FocarCanalAcao(
    private val canal: Channel,
    private val canalFocoAlvoId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        canalFocoAlvoId.value = canal.id
    }
}
