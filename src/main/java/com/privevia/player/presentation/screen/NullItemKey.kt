package com.privevia.player.presentation.screen

/**
 * Tipo de conteúdo padrão do items(): devolve null para qualquer item.
 */
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores the item completely, so every item, including non-null ones, maps to null.
     */
    override fun invoke(item: Any?): Any? = null
}
