/*
 * Adapts a per-channel key function into an index-based lookup over a fixed channel list.
 */
package com.privevia.player.presentation.screen

import com.privevia.player.domain.Channel

class CanaisKey(
    private val key: (Channel) -> Any?,
    private val items: List<Channel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
