/*
 * Backs a profile screen with one StateFlow of ProfileUiState, filled from the repository with the
 * member, server URL, watch history and paged favorites. When no member is signed in, it runs a QR
 * login flow: create a code, then poll it until it is confirmed or expires. setProfileVisible
 * gates that flow: hiding cancels creation and polling, and showing again resumes polling of a
 * pending or scanned code. Each action launches a coroutine in viewModelScope, calls the
 * repository, then copies new values into the state. The Job fields keep the latest coroutine of
 * each kind, so a newer call cancels the older one.
 */
package com.dorrerix.tv.ui.screens.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorrerix.tv.data.api.FavoriteItem
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.data.local.AppPreferences
import com.dorrerix.tv.data.repository.DorrerixRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProfileViewModel(private val repository: DorrerixRepository) : ViewModel() {
    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    /**
     * Holds the delayed clear of the latest transient banner; cancelling it keeps an older timer
     * from wiping a newer message.
     */
    private var bannerClearJob: Job? = null

    // Shows a banner and clears it after the delay, unless another banner replaced it meanwhile
    private fun showTransientBanner(message: String, durationMs: Long = 3000L) {
        bannerClearJob?.cancel()
        _uiState.value = _uiState.value.copy(statusBanner = message)
        bannerClearJob = viewModelScope.launch {
            delay(durationMs)
            // Comparing text means a banner set by other code after this one is left alone.
            if (_uiState.value.statusBanner == message) {
                _uiState.value = _uiState.value.copy(statusBanner = null)
            }
        }
    }
    private var pollJob: Job? = null
    private var loadJob: Job? = null
    private var qrCreateJob: Job? = null
    /**
     * Code currently being polled; it is set to null on login, expiry, logout, server change and
     * every new request, so a used code is never resumed.
     */
    private var activeQrCode: String? = null
    /**
     * Read again after suspensions in the QR coroutines, because it can change while they wait.
     */
    private var isProfileVisible = false

    /**
     * Acts only when the value changes, so repeated calls with the same flag do nothing.
     */
    fun setProfileVisible(visible: Boolean) {
        if (isProfileVisible != visible) {
            isProfileVisible = visible
            if (!visible) {
                stopPolling()
                bannerClearJob?.cancel()
                if (_uiState.value.statusBanner != null) {
                    _uiState.value = _uiState.value.copy(statusBanner = null)
                }
            } else {
                // 重新可见时，如果当前有有效的二维码或轮询流程，唤醒它
                val state = _uiState.value
                val code = activeQrCode
                // Resumes only when the code can still succeed; after loading, error or expired, a
                // new code must come from requestNewQr.
                if (state.member == null && !code.isNullOrBlank()) {
                    if (state.qrStatus == "pending" || state.qrStatus == "scanned") {
                        startPolling(code)
                    }
                }
            }
        }
    }

    /**
     * Leaves activeQrCode untouched, so callers that want to abandon the code also null it
     * themselves.
     */
    fun stopPolling() {
        qrCreateJob?.cancel()
        qrCreateJob = null
        pollJob?.cancel()
        pollJob = null
    }

    /**
     * Cancelling the previous load keeps a slower, older result from overwriting a newer one.
     */
    fun load() {
        loadJob?.cancel()
        bannerClearJob?.cancel()
        _uiState.value = _uiState.value.copy(statusBanner = null)
        loadJob = viewModelScope.launch {
            val url = repository.preferences.getServerUrl()
            // If the refresh fails, the member stored in preferences is used instead.
            val refreshedMember = repository.refreshMember().getOrNull()
            val activeMember = refreshedMember ?: repository.preferences.getMember()

            val historyItems = repository.getHistory()
            // Resets paging to the first page of 24 favorites.
            val (favItems, favTotal) = repository.getFavoritesPage(1, 24)

            _uiState.value = _uiState.value.copy(
                member = activeMember,
                serverUrl = url,
                history = historyItems,
                favorites = favItems,
                favPage = 1,
                favTotal = favTotal,
                favLoadingMore = false
            )

            // A signed-in member ends any QR flow; without one, a code is requested only while the
            // screen is visible.
            if (activeMember != null) {
                activeQrCode = null
                stopPolling()
            } else if (isProfileVisible) {
                requestNewQr()
            }
        }
    }

    fun loadMoreFavorites() {
        val state = _uiState.value
        // Returns while a page is loading or when favHasMore is false.
        if (state.favLoadingMore || !state.favHasMore) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(favLoadingMore = true)
            // Based on the snapshot taken at call time; for example, favPage 2 requests page 3.
            val nextPage = state.favPage + 1
            val (nextItems, totalCount) = repository.getFavoritesPage(nextPage, 24)
            // Keeps the first item for each id, contentId and doubanId key, so an item that moved
            // onto the next page is not listed twice.
            val allItems = (_uiState.value.favorites + nextItems).distinctBy {
                "${it.id}_${it.contentId}_${it.doubanId}"
            }
            _uiState.value = _uiState.value.copy(
                favorites = allItems,
                favPage = nextPage,
                favTotal = totalCount,
                favLoadingMore = false
            )
        }
    }

    /**
     * Stops the old flow and drops the old code before the visibility check, so a hidden screen
     * ends with no code and no running jobs. The status goes from loading to pending, or to error.
     */
    fun requestNewQr() {
        stopPolling()
        activeQrCode = null
        if (!isProfileVisible) return
        qrCreateJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(qrStatus = "loading", qrError = null)
            repository.createLoginQr().onSuccess { qr ->
                activeQrCode = qr.code
                _uiState.value = _uiState.value.copy(
                    qrUrl = qr.qrUrl,
                    qrStatus = "pending",
                    qrError = null
                )
                // Checked again because visibility can change while createLoginQr suspends.
                if (isProfileVisible) {
                    startPolling(qr.code)
                }
            }.onFailure { e ->
                _uiState.value = _uiState.value.copy(
                    qrStatus = "error",
                    qrError = e.message ?: "无法获取扫码二维码，请先检查服务器地址"
                )
            }
        }
    }

    /**
     * Waits 2000 ms before the first poll, then polls every 2000 ms. "scanned" updates the status
     * and keeps polling. "confirmed" and "expired" end the loop. Any other status, or a failed
     * poll, just waits and retries.
     */
    private fun startPolling(code: String) {
        pollJob?.cancel()
        if (!isProfileVisible || code.isBlank()) return
        pollJob = viewModelScope.launch {
            if (!isActive || !isProfileVisible) return@launch
            delay(2000)
            while (true) {
                if (!isProfileVisible) return@launch
                repository.pollLoginQr(code).onSuccess { result ->
                    if (!isProfileVisible) return@launch
                    when (result.status) {
                        "scanned" -> _uiState.value = _uiState.value.copy(qrStatus = "scanned")
                        "confirmed" -> {
                            // The login reloads history and the first page of favorites, so the
                            // member's synced data shows without a separate load.
                            activeQrCode = null
                            val freshHistory = repository.getHistory()
                            val (freshFavs, freshTotal) = repository.getFavoritesPage(1, 24)
                            _uiState.value = _uiState.value.copy(
                                member = result.member,
                                qrStatus = "confirmed",
                                history = freshHistory,
                                favorites = freshFavs,
                                favPage = 1,
                                favTotal = freshTotal,
                                statusBanner = "扫码登录成功，已自动同步云端历史与收藏"
                            )
                            return@launch
                        }
                        "expired" -> {
                            activeQrCode = null
                            _uiState.value = _uiState.value.copy(qrStatus = "expired")
                            return@launch
                        }
                    }
                }
                // Stops between polls if the job was cancelled or the screen was hidden.
                if (!isActive || !isProfileVisible) return@launch
                delay(2000)
            }
        }
    }

    /**
     * The logout banner is not transient; it stays until load or hiding the screen clears it.
     */
    fun logout() {
        stopPolling()
        activeQrCode = null
        viewModelScope.launch {
            repository.logout()
            _uiState.value = _uiState.value.copy(
                member = null,
                statusBanner = "已退出会员账号"
            )
            if (isProfileVisible) {
                requestNewQr()
            }
        }
    }

    fun saveServerUrl(url: String, onSaved: () -> Unit) {
        stopPolling()
        activeQrCode = null
        viewModelScope.launch {
            repository.setServerUrl(url)
            // Reads the URL back from preferences, so the state shows what setServerUrl stored
            // rather than the raw argument.
            val freshUrl = repository.preferences.getServerUrl()
            _uiState.value = _uiState.value.copy(
                serverUrl = freshUrl
            )
            // onSaved runs before load starts a new fetch.
            onSaved()
            load() // 触发 load() 重新取码
            // Set after load(), which clears the banner when it starts.
            _uiState.value = _uiState.value.copy(statusBanner = "服务器地址已更新为 $freshUrl")
        }
    }

    /**
     * A history entry is removed when its serverId equals a positive serverId of the item, or when
     * AppPreferences.isSameHistoryFilm matches it.
     */
    fun deleteHistoryItem(item: WatchHistoryItem, onHistoryChanged: () -> Unit = {}) {
        viewModelScope.launch {
            repository.deleteHistoryItem(item)
            _uiState.value = _uiState.value.copy(
                history = _uiState.value.history.filterNot { h ->
                    if (item.serverId > 0 && h.serverId == item.serverId) true
                    else AppPreferences.isSameHistoryFilm(h, item)
                }
            )
            showTransientBanner("已删除《${item.title}》的观看记录")
            // Runs after the list and banner are updated, so the caller sees the new state.
            onHistoryChanged()
        }
    }

    fun clearHistory(onHistoryChanged: () -> Unit = {}) {
        viewModelScope.launch {
            repository.clearHistory()
            _uiState.value = _uiState.value.copy(
                history = emptyList()
            )
            showTransientBanner("已清空全部观看历史")
            onHistoryChanged()
        }
    }

    /**
     * The match key is the first identifier fav has: id above 0, then contentId above 0, then a
     * non-blank doubanId, then its trimmed title compared case-insensitively. A blank title
     * removes nothing.
     */
    fun deleteFavoriteItem(fav: FavoriteItem) {
        viewModelScope.launch {
            repository.deleteFavoriteItem(fav)
            _uiState.value = _uiState.value.copy(
                favorites = _uiState.value.favorites.filterNot { f ->
                    if (fav.id > 0) f.id == fav.id
                    else if (fav.contentId > 0) f.contentId == fav.contentId
                    else if (fav.doubanId.isNotBlank()) f.doubanId == fav.doubanId
                    else fav.title.isNotBlank() && f.title.trim().equals(fav.title.trim(), ignoreCase = true)
                },
                favTotal = maxOf(0L, _uiState.value.favTotal - 1)
            )
            showTransientBanner("已取消收藏《${fav.title}》")
        }
    }

    fun clearFavorites() {
        // Captured at call time, so the repository clears the favorites shown when the user asked.
        val currentFavs = _uiState.value.favorites
        viewModelScope.launch {
            repository.clearFavorites(currentFavs)
            _uiState.value = _uiState.value.copy(
                favorites = emptyList(),
                favPage = 1,
                favTotal = 0,
                favLoadingMore = false
            )
            showTransientBanner("已清空全部追剧收藏")
        }
    }

    /**
     * Cancels every tracked job before the ViewModel goes away.
     */
    override fun onCleared() {
        loadJob?.cancel()
        bannerClearJob?.cancel()
        stopPolling()
        super.onCleared()
    }
}
