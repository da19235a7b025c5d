package com.privevia.player.presentation.screen

// All items share the same (null) content type
class ItemsIndexedContentType<T>(private val items: List<T>) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? {
    // The lookup only makes an out-of-range index throw.
    this.items.get(index);
    return null;
  }
}
