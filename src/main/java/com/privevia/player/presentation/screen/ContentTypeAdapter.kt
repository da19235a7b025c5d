package com.privevia.player.presentation.screen

/**
 * Mesmo princípio do ItemKeyAdapter: fornece o contentType por índice,
 * aplicando `contentType` ao item nessa posição da lista.
 */
internal class ContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same bounds rule: contentType only runs for an index that lies inside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
