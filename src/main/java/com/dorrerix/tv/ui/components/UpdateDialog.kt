/*
 * Shows a full-screen modal that walks the user through an app update, from a prompt to download,
 * install-permission request, QR-code fallback and error retry. A single phase state picks which
 * body is drawn, and the button handlers move it between phases. startDownload runs the download
 * in a coroutine and feeds progress into state; on success it hands the file to launchInstaller,
 * which sends the user either to the permission step or to the fallback step. When the update is
 * forced, every dismiss path is hidden and Back no longer closes the dialog.
 */
package com.dorrerix.tv.ui.components

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.dorrerix.tv.BuildConfig
import com.dorrerix.tv.data.api.AppUpdateInfo
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens
import com.dorrerix.tv.ui.theme.liquidGlassPanel
import com.dorrerix.tv.update.AppUpdater
import com.dorrerix.tv.update.DownloadProgress
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * 应用更新对话框：提示 / 下载进度 / 授权 / 扫码回退 / 错误。
 */
@Composable
fun UpdateDialog(
    info: AppUpdateInfo,
    okHttpClient: OkHttpClient,
    onDismiss: () -> Unit,
    onIgnoreVersion: (Int) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Computed once per info from the build's version code; when true, the dismiss, ignore, later,
    // close and cancel buttons are not drawn, and Back only works during a download.
    val forceRequired = remember(info) { AppUpdater.isForceUpdateRequired(BuildConfig.VERSION_CODE, info) }


    // All state keyed on info resets when a different update is passed in, so a new version always
    // starts again at the prompt with empty progress and no error.
    var phase by remember(info) {
        mutableStateOf(UpdateModalPhase.PROMPT)
    }
    var progress by remember(info) {
        // Seeds the total with the advertised size so the progress bar has a total before the
        // first callback arrives.
        mutableStateOf(DownloadProgress(0L, info.fileSize, 0))
    }
    // Holds the last downloaded APK so the retry and continue buttons can reinstall it without
    // downloading again.
    var pendingFile by remember(info) { mutableStateOf<File?>(null) }
    // Not keyed on info, so a running job survives an info change and can still be cancelled by
    // the next startDownload or on dispose.
    var downloadJob by remember { mutableStateOf<Job?>(null) }
    var errorMessage by remember(info) { mutableStateOf("") }

    // Shared by whichever main button the current phase draws; in a phase that draws no button
    // with it, the focus loop below just gives up.
    val focusTarget = remember { FocusRequester() }

    // 阶段切换后逐帧尝试把焦点交给主按钮，成功即停止
    LaunchedEffect(phase) {
        // Waits briefly, then makes up to six attempts, each one frame apart, so the new phase's
        // button has time to be composed and attached.
        delay(60)
        repeat(6) {
            withFrameNanos { }
            // Success here means only that requestFocus did not throw; a throw, for example from a
            // requester that is not attached yet, is caught and the loop moves to the next frame.
            if (runCatching { focusTarget.requestFocus(); true }.getOrDefault(false)) {
                return@LaunchedEffect
            }
        }
    }

    // 弹窗离开组合时，取消未完成的下载协程
    DisposableEffect(Unit) {
        // Keyed on Unit, so this runs only when the whole dialog leaves composition, not on phase
        // changes.
        onDispose { downloadJob?.cancel() }
    }

    // 拦截返回：下载中取消任务回安装提示；非强更时关闭弹窗
    BackHandler(enabled = true) {
        // Back during a download cancels it and returns to the prompt, even when the update is
        // forced; in every other phase it dismisses only when the update is optional.
        when (phase) {
            UpdateModalPhase.DOWNLOADING -> {
                downloadJob?.cancel()
                phase = UpdateModalPhase.PROMPT
            }
            else -> if (!forceRequired) onDismiss()
        }
    }

    // Needs the unknown-sources install permission first; without it the file is kept in
    // pendingFile and the dialog waits in the permission phase. If the installer starts, the phase
    // is left as it is.
    fun launchInstaller(file: File) {
        if (!AppUpdater.canInstallPackages(context)) {
            phase = UpdateModalPhase.NEEDS_PERMISSION
            return
        }
        // A false result means the system would not open the installer, so the user gets the QR
        // code and link instead.
        val launched = AppUpdater.launchApkInstaller(context, file)
        if (!launched) {
            errorMessage = "当前电视系统限制应用内调起安装器，请扫码或通过浏览器下载安装"
            phase = UpdateModalPhase.INSTALL_FALLBACK
        }
    }

    // Entry point for first download, retry, and reinstall when the saved file is gone.
    fun startDownload() {
        // Cancels any earlier job first, so two downloads never write to progress and phase at the
        // same time.
        downloadJob?.cancel()
        errorMessage = ""
        // Resets the progress so a retry starts the bar from zero instead of showing the old
        // percentage.
        progress = DownloadProgress(0L, info.fileSize, 0)
        phase = UpdateModalPhase.DOWNLOADING
        // Runs in the composition's scope, so the job is also cancelled when the dialog is
        // removed.
        downloadJob = scope.launch {
            // The callback replaces the progress state on every report, which recomposes the bar
            // and the byte counters.
            AppUpdater.downloadApk(context, okHttpClient, info) { p -> progress = p }
                .onSuccess { file ->
                    pendingFile = file
                    // Installing starts straight after the download, with no extra tap; the saved
                    // file lets later retries skip the network.
                    launchInstaller(file)
                }
                .onFailure { error ->
                    errorMessage = error.message ?: "下载安装包失败"
                    phase = UpdateModalPhase.ERROR
                }
        }
    }

    // 全屏半透明遮罩
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xC805070C)),
        contentAlignment = Alignment.Center
    ) {
        // Fixed-width panel; the header and size line stay the same across phases, and only the
        // body under the when block changes.
        Column(
            modifier = Modifier
                .width(560.dp)
                .liquidGlassPanel(
                    corner = DorrerixDimens.corner2Px,
                    elevated = true,
                    focused = true
                )
                .padding(horizontal = 28.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Icon(
                    imageVector = Icons.Rounded.SystemUpdate,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = DorrerixColors.goldPrimary
                )
                // A blank versionName falls back to the numeric code, so versionCode 42 with an
                // empty name shows as v42.
                Text(
                    text = "发现新版本 v${info.versionName.ifBlank { info.versionCode.toString() }}",
                    color = DorrerixColors.textPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.weight(1f))
                // The badge panel is drawn in its focused style only for forced updates, to set
                // the required-update label apart.
                Box(
                    modifier = Modifier
                        .liquidGlassPanel(
                            corner = DorrerixDimens.corner2Px,
                            focused = forceRequired
                        )
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    Text(
                        text = if (forceRequired) "必须更新" else "当前 v1.0.5",
                        color = if (forceRequired) DorrerixColors.goldPrimary else DorrerixColors.textSecondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // The size line is hidden when the server reports zero or a negative size.
            if (info.fileSize > 0) {
                Text(
                    text = "安装包大小：${AppUpdater.formatBytes(info.fileSize)}",
                    color = DorrerixColors.textMuted,
                    fontSize = 12.5.sp
                )
            }

            // Each branch draws its own buttons, and exactly one of them carries focusTarget so
            // that remote-control focus lands on it after a phase change.
            when (phase) {
                UpdateModalPhase.PROMPT -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .liquidGlassPanel(
                                corner = DorrerixDimens.corner2Px
                            )
                            .padding(horizontal = 16.dp, vertical = 14.dp)
                    ) {
                        // A null or blank changelog is replaced by a generic improvements message
                        // and clipped to six lines.
                        Text(
                            text = info.changelog?.takeIf { it.isNotBlank() }
                                ?: "优化电视端播放与界面体验，修复已知问题。",
                            color = DorrerixColors.textSecondary,
                            fontSize = 14.sp,
                            lineHeight = 22.sp,
                            maxLines = 6,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    Spacer(Modifier.height(4.dp))

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Starts the download, which also moves the dialog into the downloading
                        // phase.
                        GoldPrimaryButton(
                            text = "立即更新",
                            icon = Icons.Rounded.Download,
                            onClick = { startDownload() },
                            modifier = Modifier.focusRequester(focusTarget)
                        )
                        // Both skip options exist only for optional updates.
                        if (!forceRequired) {
                            GlassSecondaryButton(
                                text = "暂不更新",
                                onClick = onDismiss
                            )
                            // Reports the version code to be ignored first, then closes the
                            // dialog.
                            GlassSecondaryButton(
                                text = "忽略此版本",
                                onClick = {
                                    onIgnoreVersion(info.versionCode)
                                    onDismiss()
                                }
                            )
                        }
                    }
                }
                UpdateModalPhase.DOWNLOADING -> {
                    Text(
                        text = "正在下载并校验安装包，请勿退出应用…",
                        color = DorrerixColors.textSecondary,
                        fontSize = 14.sp
                    )
                    // Percent is taken as 0 to 100; for example 45 gives 0.45, and any value
                    // outside the range is clamped, so 130 gives 1.0.
                    val progressFraction = (progress.percent / 100f).coerceIn(0f, 1f)
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(8.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.16f))
                    ) {
                        // The fill never drops below 2 percent of the width, so a thin gold sliver
                        // still shows at 0% and the bar reads as started.
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(progressFraction.coerceAtLeast(0.02f))
                                .clip(CircleShape)
                                .background(DorrerixColors.goldPrimary)
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // With a known total it shows downloaded over total; when the total is
                        // zero or unknown it shows only the bytes received so far.
                        Text(
                            text = if (progress.totalBytes > 0) {
                                "${AppUpdater.formatBytes(progress.downloadedBytes)} / ${AppUpdater.formatBytes(progress.totalBytes)}"
                            } else {
                                AppUpdater.formatBytes(progress.downloadedBytes)
                            },
                            color = DorrerixColors.textMuted,
                            fontSize = 12.5.sp
                        )
                        Text(
                            text = "${progress.percent}%",
                            color = DorrerixColors.goldPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Forced updates draw no cancel button, so focusTarget is not attached in this
                    // phase and the focus attempts all fail quietly; Back can still cancel.
                    if (!forceRequired) {
                        Row {
                            GlassSecondaryButton(
                                text = "取消下载",
                                modifier = Modifier.focusRequester(focusTarget),
                                onClick = {
                                    downloadJob?.cancel()
                                    phase = UpdateModalPhase.PROMPT
                                }
                            )
                        }
                    }
                }
                UpdateModalPhase.NEEDS_PERMISSION -> {
                    Text(
                        text = "安装包已下载完成。请在电视系统设置中允许「赞片TV」安装未知来源应用，授权后返回点击「继续安装」。",
                        color = DorrerixColors.textSecondary,
                        fontSize = 14.sp,
                        lineHeight = 21.sp
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // If no unknown-sources settings screen can be opened, the dialog switches
                        // to the QR-code fallback with an explanation.
                        GoldPrimaryButton(
                            text = "去开启安装权限",
                            icon = Icons.Rounded.Security,
                            onClick = {
                                if (!AppUpdater.openUnknownSourcesSettings(context)) {
                                    errorMessage = "当前电视未开放未知来源授权页面，请扫码下载 APK 手动安装"
                                    phase = UpdateModalPhase.INSTALL_FALLBACK
                                }
                            },
                            modifier = Modifier.focusRequester(focusTarget)
                        )
                        // Reinstalls the saved file if it still exists on disk; otherwise,
                        // including when nothing was saved, it downloads again.
                        GlassSecondaryButton(
                            text = "已开启，继续安装",
                            onClick = {
                                pendingFile?.let { file ->
                                    if (file.exists()) launchInstaller(file)
                                    else startDownload()
                                } ?: startDownload()
                            }
                        )
                        if (!forceRequired) {
                            GlassSecondaryButton(
                                text = "稍后",
                                onClick = onDismiss
                            )
                        }
                    }
                }
                UpdateModalPhase.INSTALL_FALLBACK -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(18.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Encodes the APK URL so the package can be fetched on another device or
                        // in a browser.
                        QrCodeImage(
                            content = info.apkUrl,
                            size = 140.dp
                        )
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Shows whichever reason led here, set by the installer or settings
                            // failure, or a generic scan-to-download hint when none was set.
                            Text(
                                text = errorMessage.ifBlank { "请使用手机扫码或电视浏览器下载安装包更新" },
                                color = DorrerixColors.goldLight,
                                fontSize = 13.5.sp,
                                lineHeight = 20.sp
                            )
                            Text(
                                text = info.apkUrl,
                                color = DorrerixColors.textMuted,
                                fontSize = 11.5.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Uses the same saved-file check as the permission step, so a retry
                        // installs again when possible and downloads again only if the file is
                        // gone.
                        GoldPrimaryButton(
                            text = "重试安装",
                            onClick = {
                                pendingFile?.let { file ->
                                    if (file.exists()) launchInstaller(file)
                                    else startDownload()
                                } ?: startDownload()
                            },
                            modifier = Modifier.focusRequester(focusTarget)
                        )
                        if (!forceRequired) {
                            GlassSecondaryButton(
                                text = "关闭",
                                onClick = onDismiss
                            )
                        }
                    }
                }
                UpdateModalPhase.ERROR -> {
                    // A blank error message is replaced by a generic network hint.
                    Text(
                        text = errorMessage.ifBlank { "更新失败，请检查网络连接后重试" },
                        color = DorrerixColors.danger,
                        fontSize = 14.sp,
                        lineHeight = 21.sp
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Always starts a fresh download, because this phase is reached only
                        // through a download failure.
                        GoldPrimaryButton(
                            text = "重试下载",
                            icon = Icons.Rounded.Download,
                            onClick = { startDownload() },
                            modifier = Modifier.focusRequester(focusTarget)
                        )
                        if (!forceRequired) {
                            GlassSecondaryButton(
                                text = "关闭",
                                onClick = onDismiss
                            )
                        }
                    }
                }
            }
        }
    }
}
