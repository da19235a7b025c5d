package com.privevia.player.presentation.screen

import com.privevia.player.domain.Channel

private class LiveTvChannelContentType(
    private val items: List<Channel>
) : Function1<Int, Any?> {
    // All channel rows share the same (null) content type
    override fun invoke(index: Int): Any? {
        // Read only so an out-of-range index throws; the value is discarded.
        items[index]
        return null
    }

}
