/*
 * Drives a TV search screen by keeping one SearchUiState flow and feeding it from typed queries, a
 * paged site search, a parallel search across external VOD sources, and a QR session that
 * long-polls the repository for commands sent from a phone. QR jobs run only while the screen is
 * visible and qrMode is on, and turning either off cancels both the create job and the poll job. A
 * remote command either sets pendingOpenFilm, which the UI clears through consumePendingOpenFilm,
 * or reruns the search on the active tab. lastSiteQuery and lastAllResourcesQuery record what each
 * tab last loaded, so a tab switch reloads only when the query changed, and late results from a
 * superseded source search are discarded. All work runs in viewModelScope and is cancelled in
 * onCleared.
 */
package com.dorrerix.tv.ui.screens.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorrerix.tv.data.api.VodSourceInfo
import com.dorrerix.tv.data.repository.DorrerixRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

class SearchViewModel(
    private val repository: DorrerixRepository,
) : ViewModel() {

    /**
     * Every change replaces the whole state with copy() applied to the current _uiState.value, so
     * each update starts from whatever the previous writer left.
     */
    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()

    private var searchJob: Job? = null
    /**
     * The query each tab last started loading; an empty string means nothing loaded, so the next
     * tab switch or remote search on that tab runs again.
     */
    private var lastSiteQuery: String = ""
    private var lastAllResourcesQuery: String = ""

    private var qrCreateJob: Job? = null
    private var qrPollJob: Job? = null
    /**
     * Code of the current QR session; set to null on refresh, expiry or a new request, which makes
     * ensureQrSessionActive create a fresh session.
     */
    private var activeQrCode: String? = null
    private var isSearchVisible = false
    /**
     * Filled on the first successful source fetch; while it is still empty, each source search
     * fetches again.
     */
    private var cachedVodSources: List<VodSourceInfo> = emptyList()
    private var allResourcesJob: Job? = null
    /**
     * Highest event and command sequence numbers seen from polling; both return to zero whenever a
     * new QR code is requested.
     */
    private var lastEventSeq = 0L
    private var lastCmdSeq = 0L

    fun setSearchVisible(visible: Boolean) {
        // Repeated calls with the same value return here, so a poll that is already running is not
        // restarted.
        if (isSearchVisible == visible) return
        isSearchVisible = visible
        if (!visible) {
            stopQrPolling()
        } else if (_uiState.value.qrMode) {
            // Polling resumes on show only if QR mode was already on; setQrMode covers the
            // opposite order.
            ensureQrSessionActive()
        }
    }

    fun selectTab(tab: SearchResultTab) {
        // Re-selecting the current tab does nothing, so an identical search is not reissued.
        if (_uiState.value.activeTab == tab) return
        _uiState.value = _uiState.value.copy(activeTab = tab)
        val q = _uiState.value.query.trim()
        if (q.isBlank()) return
        when (tab) {
            SearchResultTab.SITE -> {
                // Searching "abc" on SITE, switching to ALL_RESOURCES and back leaves
                // lastSiteQuery at "abc", so the existing results are kept without a refetch.
                if (lastSiteQuery != q) {
                    searchJob?.cancel()
                    searchJob = viewModelScope.launch { executeSearch(q, 1, reset = true, fromRemote = false) }
                }
            }

            SearchResultTab.ALL_RESOURCES -> {
                if (lastAllResourcesQuery != q) {
                    launchAllResourcesSearch(q, fromRemote = false)
                }
            }
        }
    }

    fun setQrMode(enabled: Boolean) {
        if (_uiState.value.qrMode == enabled) return
        _uiState.value = _uiState.value.copy(qrMode = enabled)
        if (!enabled) {
            stopQrPolling()
        } else if (isSearchVisible) {
            ensureQrSessionActive()
        }
    }

    /**
     * Forgets the session and both sequence counters, then builds a new code only if the screen is
     * shown with QR mode on.
     */
    fun refreshQr() {
        activeQrCode = null
        lastEventSeq = 0L
        lastCmdSeq = 0L
        stopQrPolling()
        if (_uiState.value.qrMode && isSearchVisible) {
            requestNewQr()
        }
    }

    fun consumePendingOpenFilm(cmdSeq: Long) {
        val pending = _uiState.value.pendingOpenFilm ?: return
        // Matching on cmdSeq means consuming an older command cannot clear a newer pending one
        // that arrived in the meantime.
        if (pending.cmdSeq == cmdSeq) {
            _uiState.value = _uiState.value.copy(pendingOpenFilm = null)
        }
    }

    private fun ensureQrSessionActive() {
        val code = activeQrCode
        val state = _uiState.value
        when {
            // A stored code is reused only while the last status was pending or connected; any
            // other status, such as error or expired, gets a new code.
            code.isNullOrBlank() -> requestNewQr()
            state.qrStatus == "pending" || state.qrStatus == "connected" -> startQrPolling(code)
            else -> requestNewQr()
        }
    }

    private fun stopQrPolling() {
        qrCreateJob?.cancel()
        qrCreateJob = null
        qrPollJob?.cancel()
        qrPollJob = null
    }

    private fun requestNewQr() {
        stopQrPolling()
        activeQrCode = null
        lastEventSeq = 0L
        lastCmdSeq = 0L
        // State is reset before this guard, so a later show or mode change always starts from a
        // clean session.
        if (!isSearchVisible || !_uiState.value.qrMode) return
        qrCreateJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                qrStatus = "loading",
                qrError = null,
                qrMessage = null,
            )
            repository.createSearchQr()
                .onSuccess { session ->
                    activeQrCode = session.code
                    _uiState.value = _uiState.value.copy(
                        qrUrl = session.qrUrl,
                        qrStatus = "pending",
                        qrError = null,
                        qrMessage = null,
                    )
                    // Checked again because visibility or mode may have changed while
                    // createSearchQr was suspended.
                    if (isSearchVisible && _uiState.value.qrMode) {
                        startQrPolling(session.code)
                    }
                }
                .onFailure { e ->
                    val fallback = e.message
                        ?: "无法获取扫码二维码，请检查服务端连接"
                    _uiState.value = _uiState.value.copy(
                        qrStatus = "error",
                        qrError = fallback,
                    )
                }
        }
    }

    private fun startQrPolling(code: String) {
        qrPollJob?.cancel()
        // The old poll is cancelled even when this call then returns without starting a new one.
        if (!isSearchVisible || !_uiState.value.qrMode || code.isBlank()) return
        qrPollJob = viewModelScope.launch {
            while (isActive && isSearchVisible && _uiState.value.qrMode) {
                // Passes the current lastEventSeq, which is reread on each loop iteration.
                val result = repository.pollSearchQr(code, lastEventSeq, 22)
                // The poll suspends, so results that arrive after the screen was hidden or QR mode
                // turned off are dropped here.
                if (!isActive || !isSearchVisible || !_uiState.value.qrMode) return@launch
                result
                    .onSuccess { status ->
                        when (status.status) {
                            "pending", "connected" -> {
                                // The event counter only moves forward; a lower seq leaves it
                                // unchanged.
                                if (status.seq > lastEventSeq) lastEventSeq = status.seq
                                if (_uiState.value.qrStatus != status.status) {
                                    _uiState.value = _uiState.value.copy(
                                        qrStatus = status.status,
                                        qrError = null,
                                    )
                                }
                                // Each command is handled once: with lastCmdSeq at 3, a repeated
                                // cmdSeq 3 is ignored, while 4 is handled and stored.
                                if (status.cmdSeq > lastCmdSeq) {
                                    lastCmdSeq = status.cmdSeq
                                    handleRemoteCommand(status.cmdSeq, status.action, status.query, status.filmId, status.doubanId, status.filmTitle)
                                }
                            }
                            "expired" -> {
                                activeQrCode = null
                                _uiState.value = _uiState.value.copy(
                                    qrStatus = "expired",
                                    qrMessage = "点击下方按钮重新生成二维码",
                                )
                                return@launch
                            }
                        }
                    }
                    .onFailure {
                        // After a failed poll the loop waits two seconds before asking again.
                        delay(2000)
                    }
            }
        }
    }

    private fun handleRemoteCommand(
        cmdSeq: Long,
        action: String,
        query: String,
        filmId: Long,
        doubanId: String,
        filmTitle: String,
    ) {
        val q = query.trim()
        // Opening a film needs at least one identifier; without one the command falls through and
        // is handled as a search query.
        if (action == "open_film" &&
            (filmId > 0 || doubanId.isNotBlank() || filmTitle.isNotBlank())
        ) {
            // If no film title came with the command, the trimmed query is used as the title.
            val title = filmTitle.ifBlank { q }
            _uiState.value = _uiState.value.copy(
                query = q.ifBlank { _uiState.value.query },
                qrStatus = "connected",
                qrMessage = "正在电视打开《$title》",
                pendingOpenFilm = RemoteOpenFilmEvent(
                    cmdSeq,
                    filmId,
                    doubanId,
                    title,
                ),
            )
            return
        }
        // A non-open command with a blank query changes nothing.
        if (q.isBlank()) return
        _uiState.value = _uiState.value.copy(
            query = q,
            qrStatus = "connected",
            qrMessage = "已收到手机搜索：「$q」",
        )
        searchJob?.cancel()
        allResourcesJob?.cancel()
        // Clearing the other tab's marker makes a later tab switch rerun this remote query there.
        when (_uiState.value.activeTab) {
            SearchResultTab.SITE -> {
                lastAllResourcesQuery = ""
                searchJob = viewModelScope.launch { executeSearch(q, 1, reset = true, fromRemote = true) }
            }
            SearchResultTab.ALL_RESOURCES -> {
                lastSiteQuery = ""
                launchAllResourcesSearch(q, fromRemote = true)
            }
        }
    }

    /**
     * The raw text is stored as typed, while searches use the trimmed form; each keystroke cancels
     * the pending job.
     */
    fun updateQuery(newQuery: String) {
        _uiState.value = _uiState.value.copy(query = newQuery)
        searchJob?.cancel()
        allResourcesJob?.cancel()
        // A blank query resets both tabs' results and progress and clears both last-query markers.
        if (newQuery.isBlank()) {
            lastSiteQuery = ""
            lastAllResourcesQuery = ""
            _uiState.value = _uiState.value.copy(
                query = "",
                loading = false,
                loadingMore = false,
                results = emptyList(),
                page = 1,
                totalPages = 1,
                total = 0L,
                error = null,
                allResourcesLoading = false,
                sourcesDone = 0,
                sourcesTotal = 0,
                sourceGroups = emptyList(),
                allResourcesMessage = null,
            )
            return
        }
        val q = newQuery.trim()
        when (_uiState.value.activeTab) {
            SearchResultTab.SITE -> {
                searchJob = viewModelScope.launch {
                    // Debounce: typing "ab" quickly starts and cancels the job for "a", and only
                    // "ab" is searched once 320 ms pass without a newer keystroke.
                    delay(320)
                    executeSearch(q, 1, reset = true, fromRemote = false)
                }
            }
            SearchResultTab.ALL_RESOURCES -> {
                allResourcesJob = viewModelScope.launch {
                    // The source search waits longer, 420 ms, before querying every source.
                    delay(420)
                    executeAllResourcesSearch(q, fromRemote = false)
                }
            }
        }
    }

    fun submit() {
        val q = _uiState.value.query.trim()
        if (q.isBlank()) return
        when (_uiState.value.activeTab) {
            SearchResultTab.SITE -> {
                searchJob?.cancel()
                searchJob = viewModelScope.launch { executeSearch(q, 1, reset = true, fromRemote = false) }
            }
            SearchResultTab.ALL_RESOURCES -> launchAllResourcesSearch(q, fromRemote = false)
        }
    }

    fun loadMore() {
        val state = _uiState.value
        val q = state.query.trim()
        // Runs only on the site tab when no load is in flight and more pages remain; with page 2
        // loaded, it requests page 3.
        if (state.activeTab != SearchResultTab.SITE || q.isBlank() || state.loading || state.loadingMore || !state.hasMore) return
        searchJob = viewModelScope.launch {
            executeSearch(q, state.page + 1, reset = false, fromRemote = false)
        }
    }

    private fun launchAllResourcesSearch(q: String, fromRemote: Boolean) {
        allResourcesJob?.cancel()
        allResourcesJob = viewModelScope.launch {
            executeAllResourcesSearch(q, fromRemote)
        }
    }

    private suspend fun executeAllResourcesSearch(q: String, fromRemote: Boolean) {
        // Set first, so result handlers from any earlier run see a different query and discard
        // their results.
        lastAllResourcesQuery = q
        _uiState.value = _uiState.value.copy(
            allResourcesLoading = true,
            sourcesDone = 0,
            sourcesTotal = 0,
            sourceGroups = emptyList(),
            allResourcesMessage = null,
        )

        // A failed source fetch counts as an empty list, which leads to the no-sources message.
        val sources = cachedVodSources.ifEmpty {
            repository.getVodSources().getOrNull().orEmpty().also { cachedVodSources = it }
        }
        if (sources.isEmpty()) {
            _uiState.value = _uiState.value.copy(
                allResourcesLoading = false,
                allResourcesMessage = "暂未配置可用的外部资源站",
            )
            return
        }

        _uiState.value = _uiState.value.copy(
            sourcesTotal = sources.size,
            sourceGroups = sources.map { VodSourceSearchGroup(source = it, loading = true) },
        )

        // The mutex serializes the read-modify-write of sourceGroups, so child jobs finishing at
        // the same time do not overwrite each other's groups.
        val mutex = Mutex()
        // At most four sources are queried at the same time.
        val semaphore = Semaphore(permits = 4)
        var remoteFocusDelivered = false

        // These jobs are launched in viewModelScope rather than inside allResourcesJob, so
        // cancelling that job does not reach them; the query check below discards their results
        // instead.
        val jobs = sources.map { source ->
            viewModelScope.launch {
                semaphore.withPermit {
                    val result = repository.searchVodBySource(source.key, q, 1, 20)
                    mutex.withLock {
                        // Results for a query that has since been replaced are ignored.
                        if (lastAllResourcesQuery != q) return@withLock
                        val updated = _uiState.value.sourceGroups.map { group ->
                            if (group.source.key != source.key) return@map group
                            result.fold(
                                onSuccess = { items ->
                                    group.copy(loading = false, items = items, error = null)
                                },
                                onFailure = { err ->
                                    group.copy(
                                        loading = false,
                                        items = emptyList(),
                                        error = err.message ?: "检索失败",
                                    )
                                },
                            )
                        }
                        // With 5 sources and 2 finished, done is 2 and allResourcesLoading stays
                        // true until done reaches 5.
                        val done = updated.count { !it.loading }
                        val total = updated.size
                        val firstVod = result.getOrNull()?.firstOrNull()
                        // For a remote search, the first source that returns an item bumps
                        // remoteSearchToken exactly once per run.
                        val shouldFocus = fromRemote && firstVod != null && !remoteFocusDelivered
                        if (shouldFocus) remoteFocusDelivered = true
                        _uiState.value = _uiState.value.copy(
                            allResourcesLoading = done < total,
                            sourcesDone = done,
                            sourceGroups = updated,
                            remoteSearchToken = if (shouldFocus) _uiState.value.remoteSearchToken + 1 else _uiState.value.remoteSearchToken,
                        )
                    }
                }
            }
        }
        jobs.joinAll()

        // After every source finishes, marks loading done, but only if no newer query has replaced
        // this one.
        if (lastAllResourcesQuery == q) {
            _uiState.value = _uiState.value.copy(
                allResourcesLoading = false,
                sourcesDone = _uiState.value.sourceGroups.size,
            )
        }
    }

    private suspend fun executeSearch(q: String, page: Int, reset: Boolean, fromRemote: Boolean) {
        // Only a fresh search records its query; loading more pages keeps the marker.
        if (reset) lastSiteQuery = q
        _uiState.value = if (reset) {
            _uiState.value.copy(loading = true, loadingMore = false, results = emptyList(), page = 1, error = null)
        } else {
            _uiState.value.copy(loadingMore = true, error = null)
        }

        repository.searchFilms(q, page).fold(
            onSuccess = { data ->
                val merged = if (reset) data.items else (_uiState.value.results + data.items).distinctBy {
                    it.id.takeIf { id -> id > 0 }?.let { id -> "id:$id" } ?: "${it.doubanId}:${it.title}"
                }
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    loadingMore = false,
                    results = merged,
                    page = data.page,
                    totalPages = maxOf(1, data.totalPages),
                    total = data.total,
                    remoteSearchToken = if (fromRemote && merged.isNotEmpty()) {
                        _uiState.value.remoteSearchToken + 1
                    } else {
                        _uiState.value.remoteSearchToken
                    },
                )
            },
            onFailure = { e ->
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    loadingMore = false,
                    error = e.message ?: "搜索失败",
                )
            },
        )
    }

    /**
     * Cancels the search jobs and both QR jobs.
     */
    override fun onCleared() {
        searchJob?.cancel()
        allResourcesJob?.cancel()
        stopQrPolling()
        super.onCleared()
    }
}
