package com.dorrerix.tv.ui.screens.detail

/** Maps an item index to the key of the item at that index. */
internal class DetailRelatedKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
