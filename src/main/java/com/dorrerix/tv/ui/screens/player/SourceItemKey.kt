/*
 * Turns an index into a list key by passing the index and the item at that index to key.
 */
package com.dorrerix.tv.ui.screens.player

class SourceItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
