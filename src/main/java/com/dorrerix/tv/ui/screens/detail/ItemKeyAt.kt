/*
 * Adapts a per-item key function into an index-based lookup over a list.
 */
package com.dorrerix.tv.ui.screens.detail

/**
 * The index must be within the list, or the list lookup throws.
 */
private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
