package com.dorrerix.tv.ui.screens.player

class SourceItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Items carry no content type.
    override operator fun invoke(index: Int): Any? {
        // Only a bounds check: an out-of-range index throws; otherwise null.
        items[index]
        return null
    }
}
