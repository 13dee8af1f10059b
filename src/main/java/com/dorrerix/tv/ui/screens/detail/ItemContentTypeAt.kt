/*
 * Adapts a per-item content-type function into an index-based lookup over a fixed list.
 */
package com.dorrerix.tv.ui.screens.detail

/**
 * Index must be within the list, or the list lookup throws.
 */
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
