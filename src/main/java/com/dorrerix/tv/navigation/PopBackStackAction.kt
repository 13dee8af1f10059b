/*
 * Pops the top entry off the given controller's back stack when invoked from a coroutine.
 */
package com.dorrerix.tv.navigation

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

class PopBackStackAction(
    private val navController: NavHostController,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        navController.popBackStack()
    }
}
