package com.privevia.player.presentation.screen

/**
 * Fornece a chave por índice, aplicando `key` ao item nessa posição da lista.
 */
internal class ItemKeyAdapter(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before key is ever called.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
