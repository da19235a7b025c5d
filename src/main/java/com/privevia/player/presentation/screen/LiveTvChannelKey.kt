/*
 * Derives each channel row's lazy-list key by passing the index and that channel to key.
 */
package com.privevia.player.presentation.screen

import com.privevia.player.domain.Channel

private class LiveTvChannelKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Channel>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }

}
