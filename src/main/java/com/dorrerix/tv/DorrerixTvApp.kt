/*
 * Builds the app's shared objects once per process in onCreate: the preferences, then a network
 * client that reads them, then the repository over both, which the UI reaches through this
 * Application instance.
 */
package com.dorrerix.tv

import android.app.Application
import com.dorrerix.tv.data.api.NetworkClient
import com.dorrerix.tv.data.local.AppPreferences
import com.dorrerix.tv.data.repository.DorrerixRepository

class DorrerixTvApp : Application() {
    /**
     * Lateinit, so reading either field before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var networkClient: NetworkClient
        private set
    lateinit var repository: DorrerixRepository
        private set

    override fun onCreate() {
        super.onCreate()
        val preferences = AppPreferences(this)
        networkClient = NetworkClient(preferences)
        repository = DorrerixRepository(networkClient, preferences)
    }
}
