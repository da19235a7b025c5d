/*
 * Maps an index to the content type computed for the channel at that position.
 */
package com.privevia.player.presentation.screen

import com.privevia.player.domain.Channel

class CanaisTipo(
    private val contentType: (Channel) -> Any?,
    private val items: List<Channel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
