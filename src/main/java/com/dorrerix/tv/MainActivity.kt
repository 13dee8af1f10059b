/*
 * Hosts the whole UI as Compose content: the theme wraps the navigation host, which is handed the
 * application object so screens can reach its shared repository.
 */
package com.dorrerix.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.dorrerix.tv.navigation.DorrerixTvNavHost
import com.dorrerix.tv.ui.theme.DorrerixTvTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The cast throws ClassCastException unless the running Application is a
            // DorrerixTvApp.
            DorrerixTvTheme { DorrerixTvNavHost(application as DorrerixTvApp) }
        }
    }
}
