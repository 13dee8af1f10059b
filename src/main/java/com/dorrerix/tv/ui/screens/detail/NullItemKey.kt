/*
 * Key function that gives null for every item, whatever is passed in.
 */
package com.dorrerix.tv.ui.screens.detail

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
