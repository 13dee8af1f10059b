/*
 * Content-type lambda that ignores its argument and always returns null.
 */
package com.dorrerix.tv.ui.screens.home

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
