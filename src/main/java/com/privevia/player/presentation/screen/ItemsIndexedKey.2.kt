package com.privevia.player.presentation.screen

// Builds the grid item key from the index and the item at that index
class ItemsIndexedKey<T>(private val key: (Int, T) -> Any, private val items: List<T>) : Function1<Int, Any> {
  override operator fun invoke(index: Int): Any {
    // The index must lie within items; List.get throws IndexOutOfBoundsException otherwise.
    return this.key.invoke(index, this.items.get(index));
  }
}
