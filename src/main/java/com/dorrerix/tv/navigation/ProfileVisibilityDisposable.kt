/*
 * Cleanup result for a Compose disposable effect: on disposal it detaches the lifecycle observer,
 * then marks the profile as not visible.
 */
package com.dorrerix.tv.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.dorrerix.tv.ui.screens.profile.ProfileViewModel

class ProfileVisibilityDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val profileVm: ProfileViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // The observer is already removed, so no later ON_START can set visibility back after
        // this.
        profileVm.setProfileVisible(false)
    }
}
