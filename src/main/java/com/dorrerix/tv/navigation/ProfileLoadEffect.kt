/*
 * Suspending helper that asks the given profile view model to load.
 */
package com.dorrerix.tv.navigation

import com.dorrerix.tv.ui.screens.profile.ProfileViewModel

internal suspend fun loadProfileEffect(profileVm: ProfileViewModel) {
    profileVm.load()
}
