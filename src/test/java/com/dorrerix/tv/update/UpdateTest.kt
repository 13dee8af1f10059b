package com.dorrerix.tv.update

import android.content.Intent
import com.dorrerix.tv.app
import com.dorrerix.tv.closeScreens
import com.dorrerix.tv.data.api.AppUpdateInfo
import com.dorrerix.tv.showContent
import com.dorrerix.tv.startStandIn
import com.dorrerix.tv.ui.components.UpdateDialog
import com.dorrerix.tv.ui.theme.DorrerixTvTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class UpdateTest {
    @After fun close() = closeScreens()

    private fun showDialog(canInstall: Boolean): Pair<com.dorrerix.tv.Screen, AppUpdateInfo> {
        shadowOf(app().packageManager).setCanRequestPackageInstalls(canInstall)
        val info = runBlocking { app().repository.getAppVersion().getOrThrow() }
        val screen = showContent {
            DorrerixTvTheme { UpdateDialog(info, app().networkClient.mediaOkHttpClient, {}, {}) }
        }
        screen.click("立即更新")
        return screen to info
    }

    @Test fun updateDownloadsWithProgressAndStartsTheInstaller() {
        startStandIn().use {
            val (screen, info) = showDialog(canInstall = true)
            val apk = File(app().cacheDir, "updates/dorrerix-tv-${info.versionCode}.apk")
            screen.waitUntil { apk.isFile }
            assertEquals(info.fileSize, apk.length())
            var started: Intent? = null
            screen.waitUntil { shadowOf(app()).nextStartedActivity?.also { started = it } != null }
            assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", started!!.action to started!!.type)
            assertTrue(AppUpdater.formatBytes(info.fileSize) in screen.texts().joinToString())
        }
    }

    @Test fun withoutTheInstallPermissionTheDialogAsksForIt() {
        startStandIn().use {
            val (screen, _) = showDialog(canInstall = false)
            screen.waitForText("去开启安装权限")
        }
    }

    @Test fun versionRules() {
        assertTrue(AppUpdater.isUpdateAvailable(6, AppUpdateInfo(7)))
        assertFalse(AppUpdater.isUpdateAvailable(6, AppUpdateInfo(6)))
        assertTrue(AppUpdater.isForceUpdateRequired(6, AppUpdateInfo(7, forceUpdate = true)))
        assertTrue(AppUpdater.isForceUpdateRequired(6, AppUpdateInfo(8, minVersionCode = 7)))
        assertFalse(AppUpdater.isForceUpdateRequired(6, AppUpdateInfo(8, minVersionCode = 6)))
        assertFalse(AppUpdater.isForceUpdateRequired(6, AppUpdateInfo(6, forceUpdate = true)))
        assertEquals(listOf("512 B", "1.5 KB", "5.0 MB", "2.00 GB"), listOf(512L, 1536L, 5L shl 20, 2L shl 30).map(AppUpdater::formatBytes))
    }
}
