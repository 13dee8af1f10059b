/*
 * Cleanup result for a lifecycle-bound search effect. On dispose it detaches the lifecycle
 * observer and marks search as not visible in the view model.
 */
package com.dorrerix.tv.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.dorrerix.tv.ui.screens.search.SearchViewModel

internal class SearchVisibilityDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val searchVm: SearchViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        searchVm.setSearchVisible(false)
    }
}
