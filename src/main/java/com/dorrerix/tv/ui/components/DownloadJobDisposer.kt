/*
 * Cancels the job held in shared state when the effect it backs is disposed, and does nothing if
 * no job is set.
 */
package com.dorrerix.tv.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class DownloadJobDisposer(
    private val downloadJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        downloadJob.value?.cancel()
    }
}
