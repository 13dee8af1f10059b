/*
 * Content-type function that returns null for every item, whatever its value.
 */
package com.dorrerix.tv.ui.screens.detail

internal object DetailRelatedNoContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
