/*
 * Drives a film detail screen by keeping one immutable DetailUiState in a StateFlow and replacing
 * it with copies as repository calls finish. The screen opens through load (by content id) or
 * loadFromVodItem (from an item already picked on a source), either of which cancels all pending
 * work and starts a fresh state. From there the user moves between the overview and a source:
 * selectSource searches a source and caches its results, selectVodItem fetches one item's
 * episodes, and playFromOverview asks the repository to pick a playable source on its own. Each
 * kind of background work keeps its own Job, so starting a new one of the same kind cancels the
 * last and a late reply cannot overwrite newer state.
 */
package com.dorrerix.tv.ui.screens.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.FilmDetailData
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.api.VodSourceInfo
import com.dorrerix.tv.data.repository.DorrerixRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DetailViewModel(
        private val repository: DorrerixRepository
) : ViewModel() {

    /**
     * Every method writes here by copying the current value, so fields not named in a copy carry
     * over unchanged; load and loadFromVodItem instead build a new DetailUiState, which drops all
     * earlier results, cache and errors.
     */
    private val _uiState = MutableStateFlow(DetailUiState())
    val uiState: StateFlow<DetailUiState> = _uiState.asStateFlow()

    /**
     * One handle per kind of work: the screen load, a source search, an item's episode fetch and
     * automatic play. load and loadFromVodItem cancel all four; the other methods cancel only the
     * ones whose results they would replace.
     */
    private var loadJob: Job? = null
    private var sourceSearchJob: Job? = null
    private var vodDetailJob: Job? = null
    private var quickPlayJob: Job? = null

    /**
     * The async calls are children of loadJob, so cancelling it here also stops their repository
     * calls.
     */
    fun load(contentId: Long, doubanId: String, title: String) {
        loadJob?.cancel()
        sourceSearchJob?.cancel()
        vodDetailJob?.cancel()
        quickPlayJob?.cancel()
        loadJob = viewModelScope.launch {
            // Resetting to a new state with loading true clears the previous film's detail, source
            // cache and errors before anything new arrives.
            _uiState.value = DetailUiState(loading = true)

            val detailDeferred = async { repository.getFilmDetail(contentId, doubanId, title) }
            val sourcesDeferred = async {
                // A failed source list is turned into an empty list, so only a failed detail call
                // counts as a load error.
                repository.getVodSources().fold(onSuccess = { it }, onFailure = { emptyList() })
            }

            // Both requests are already running; awaiting detail first does not delay the sources
            // call.
            val detailResult = detailDeferred.await()
            val sources = sourcesDeferred.await()

            detailResult
                    .onSuccess { detail ->
                        val mergedSources = mergeDetailSources(sources, detail.vodMatches)
                        // activeSourceKey null opens the screen on the overview rather than on a
                        // source.
                        _uiState.value =
                                DetailUiState(
                                        loading = false,
                                        detail = detail,
                                        sources = mergedSources,
                                        matches = detail.vodMatches,
                                        activeSourceKey = null,
                                        isFavorited = detail.isFavorited
                                )
                    }
                    .onFailure { error ->
                        _uiState.value =
                                DetailUiState(
                                        loading = false,
                                        sources = sources,
                                        error = error.message ?: "加载详情失败"
                                )
                    }
        }
    }

    /**
     * Used when the user came from a source's item list: the screen can show that item at once and
     * fill the rest in as the three requests return.
     */
    fun loadFromVodItem(source: VodSourceInfo, item: VodDramaItem) {
        loadJob?.cancel()
        sourceSearchJob?.cancel()
        vodDetailJob?.cancel()
        quickPlayJob?.cancel()
        // Id 0 marks a film built from the source item rather than loaded by content id.
        val initialFilm = item.toPosterFilmCard().copy(id = 0L)
        val initialMatch =
                VodMatchResult(
                        sourceKey = source.key,
                        sourceName = source.name.ifBlank { source.key },
                        vodId = item.id,
                        vodName = item.name
                )

        // This first state needs no network: it is already on the given source, caches the item as
        // that source's only result and marks episodes as loading.
        loadJob = viewModelScope.launch {
            _uiState.value =
                    DetailUiState(
                            loading = false,
                            detail = FilmDetailData(film = initialFilm, vodMatches = listOf(initialMatch)),
                            sources = listOf(source),
                            matches = listOf(initialMatch),
                            activeSourceKey = source.key,
                            sourceResultsMap = mapOf(source.key to listOf(item)),
                            selectedVodItem = item,
                            vodLoading = true,
                    )

            // The three requests run at the same time; they are awaited in the order sources,
            // episodes, then the film detail.
            val sourcesDeferred = async {
                repository.getVodSources().fold(onSuccess = { it }, onFailure = { emptyList() })
            }
            val vodDetailDeferred = async {
                repository.getVodDetail(source.key, item.id.toString(), item.name)
            }
            val cmsDetailDeferred = async {
                // getOrNull turns a failed film detail into null, so that failure leaves the
                // seeded film shown and sets no error.
                repository.getFilmDetail(0L, item.doubanId, item.name).getOrNull()
            }

            val sources = sourcesDeferred.await()
            val seededMatches = listOf(initialMatch)
            // A source or item picked since then fetches its own episodes, which this must not
            // overwrite.
            fun stillSeeded() = _uiState.value.let { it.activeSourceKey == source.key && it.selectedVodItem == item }
            // Sources are merged against only the seeded match for now; the merge is redone with
            // the film detail's matches once those arrive.
            _uiState.value =
                    _uiState.value.copy(
                            sources = mergeDetailSources(sources, seededMatches)
                    )

            vodDetailDeferred
                    .await()
                    .onSuccess { vodDetail ->
                        val existing = _uiState.value.detail?.film
                        // The film currently in state is the base, and each blank field is filled
                        // from the source's detail, so values already present are never replaced.
                        val base = existing ?: initialFilm
                        val resolvedFilm =
                                base.copy(
                                        poster = base.poster.ifBlank { vodDetail.pic.ifBlank { vodDetail.picSlide } },
                                        backdrop = base.backdrop.ifBlank { vodDetail.picSlide.ifBlank { vodDetail.pic } },
                                        year = base.year.ifBlank { vodDetail.year },
                                        region = base.region.ifBlank { vodDetail.area },
                                        rate = base.rate.ifBlank {
                                            // A blank or zero score is treated as no rating: " 8.5
                                            // " becomes "8.5", while "0" or "0.0" leaves rate
                                            // blank.
                                            vodDetail.score.trim().let { score ->
                                                if (score.isEmpty() || score == "0" || score == "0.0") "" else score
                                            }
                                        },
                                        episodeInfo = base.episodeInfo.ifBlank { vodDetail.remarks },
                                        synopsis = base.synopsis.ifBlank { cleanVodBlurb(vodDetail.blurb) }
                                )
                        // The film fields are written whatever the user has picked since, since
                        // they describe the same film; only the episode data below depends on
                        // stillSeeded.
                        _uiState.value =
                                _uiState.value.copy(
                                        detail = (_uiState.value.detail ?: FilmDetailData(film = resolvedFilm))
                                                .copy(film = resolvedFilm)
                                )
                        if (stillSeeded()) _uiState.value =
                                _uiState.value.copy(
                                        vodDetail = vodDetail,
                                        vodLoading = false,
                                        detailError = null
                                )
                    }
                    .onFailure { error ->
                        if (stillSeeded()) _uiState.value =
                                _uiState.value.copy(
                                        vodLoading = false,
                                        detailError = error.message ?: "获取影片详情与选集失败"
                                )
                    }

            // When a film detail arrives it replaces the detail outright, including its film. The
            // matches put the seeded one first, and distinctBy keeps the first of each
            // source-and-id pair: seeded (a, 5) with detail matches (a, 5), (b, 9) gives (a, 5),
            // (b, 9).
            cmsDetailDeferred.await()?.let { cmsDetail ->
                val mergedMatches =
                        listOf(initialMatch)
                                .plus(cmsDetail.vodMatches)
                                .distinctBy { "${it.sourceKey}:${it.vodId}" }
                _uiState.value =
                        _uiState.value.copy(
                                detail = cmsDetail,
                                sources = mergeDetailSources(sources, mergedMatches),
                                matches = mergedMatches,
                                isFavorited = cmsDetail.isFavorited
                        )
            }
        }
    }

    /** 返回影片概览（不选资源站）。 */
    fun selectOverview() {
        // Quick play is not cancelled here, so a pending playFromOverview can still finish and
        // call its callback.
        sourceSearchJob?.cancel()
        vodDetailJob?.cancel()
        _uiState.value =
                _uiState.value.copy(
                        activeSourceKey = null,
                        sourceSearching = false,
                        sourceError = null,
                        selectedVodItem = null,
                        vodDetail = null,
                        vodLoading = false,
                        detailError = null,
                        quickPlayError = null
                )
    }

    /** 在概览页点击播放时调用：自动跳转线路，失败则留在概览并提示。 */
    fun playFromOverview(
            onResolved: (FilmCard, VodMatchResult, List<VodEpisode>, Int, Long) -> Unit
    ) {
        // With no detail there is nothing to resolve; while quickPlaying is true, further taps are
        // ignored until the first attempt ends.
        val detail = _uiState.value.detail ?: return
        if (_uiState.value.quickPlaying) return
        quickPlayJob?.cancel()
        _uiState.value =
                _uiState.value.copy(quickPlaying = true, quickPlayError = null)
        quickPlayJob =
                viewModelScope.launch {
                    // Sources, matches and cached results are read once, when the coroutine
                    // starts, and changes made while it runs are not seen by the repository.
                    val resolved =
                            repository.resolveBestPlayableSource(
                                    detail,
                                    _uiState.value.sources,
                                    _uiState.value.matches,
                                    _uiState.value.sourceResultsMap
                            )
                    if (resolved != null) {
                        // State is updated before onResolved runs, so the matches and per-source
                        // results found during the search are kept if the screen is shown again.
                        _uiState.value =
                                _uiState.value.copy(
                                        matches = resolved.allMatches,
                                        sourceResultsMap = resolved.updatedSourceResults,
                                        quickPlaying = false,
                                        quickPlayError = null
                                )
                        onResolved(
                                resolved.film,
                                resolved.match,
                                resolved.episodes,
                                resolved.episodeIndex,
                                resolved.startPositionMs
                        )
                    } else {
                        // A null result is the only failure path here; the message keeps the user
                        // on the overview and points to picking a source by hand.
                        _uiState.value =
                                _uiState.value.copy(
                                        quickPlaying = false,
                                        quickPlayError =
                                                "暂未在可用资源站找到可播放片源，可从左侧手动切换资源站查看"
                                )
                    }
                }
    }

    fun selectSource(sourceKey: String) {
        // The film title is the search query; it is empty when no detail is loaded.
        val title = _uiState.value.detail?.film?.title?.trim().orEmpty()

        sourceSearchJob?.cancel()
        vodDetailJob?.cancel()
        quickPlayJob?.cancel()

        // Only successful searches, or fallbacks, are stored in the cache, so a source whose
        // search failed with no fallback is searched again on every selection. A cached empty list
        // is shown as is and not searched again.
        val existing = _uiState.value.sourceResultsMap[sourceKey]
        if (existing != null) {
            _uiState.value =
                    _uiState.value.copy(
                            activeSourceKey = sourceKey,
                            sourceSearching = false,
                            sourceError = null,
                            selectedVodItem = null,
                            vodDetail = null,
                            vodLoading = false,
                            detailError = null,
                            quickPlaying = false,
                            quickPlayError = null
                    )
            // With exactly one cached result its episodes are fetched straight away;
            // activeSourceKey is already set, which selectVodItem requires.
            if (existing.size == 1) { selectVodItem(existing.first()) }
            return
        }

        _uiState.value =
                _uiState.value.copy(
                        activeSourceKey = sourceKey,
                        sourceSearching = true,
                        sourceError = null,
                        selectedVodItem = null,
                        vodDetail = null,
                        vodLoading = false,
                        detailError = null,
                        quickPlaying = false
                )

        sourceSearchJob =
                viewModelScope.launch {
                    // Matches that already name an item on this source, with a positive id, stand
                    // in when the search returns nothing or fails; a blank match name falls back
                    // to the film title.
                    val fallbackItems =
                            _uiState.value.matches
                                    .filter { it.sourceKey == sourceKey && it.vodId > 0L }
                                    .map { match ->
                                        VodDramaItem(
                                                id = match.vodId,
                                                name = match.vodName.ifBlank { title }
                                        )
                                    }

                    repository
                            .searchVodBySource(sourceKey, title)
                            .onSuccess { items ->
                                val resolvedItems = if (items.isEmpty()) fallbackItems else items
                                _uiState.value =
                                        _uiState.value.copy(
                                                sourceResultsMap =
                                                        _uiState.value.sourceResultsMap +
                                                                (sourceKey to resolvedItems),
                                                sourceSearching = false,
                                                sourceError = null
                                        )
                                // As with cached results, a single item is opened at once.
                                // selectVodItem starts its own job, so this search job ends here.
                                if (resolvedItems.size == 1) {
                                    selectVodItem(resolvedItems.first())
                                }
                            }
                            .onFailure { error ->
                                if (fallbackItems.isNotEmpty()) {
                                    _uiState.value =
                                            _uiState.value.copy(
                                                    sourceResultsMap =
                                                            _uiState.value.sourceResultsMap +
                                                                    (sourceKey to fallbackItems),
                                                    sourceSearching = false,
                                                    sourceError = null
                                            )
                                    if (fallbackItems.size == 1) {
                                        selectVodItem(fallbackItems.first())
                                    }
                                } else {
                                    _uiState.value =
                                            _uiState.value.copy(
                                                    sourceSearching = false,
                                                    sourceError = error.message ?: "检索该线路资源失败"
                                            )
                                }
                            }
                }
    }

    fun selectVodItem(item: VodDramaItem) {
        // Episodes are always fetched from the active source, so this does nothing while on the
        // overview.
        val sourceKey = _uiState.value.activeSourceKey ?: return
        // Cancelling the earlier fetch keeps a slow reply for an item picked before from replacing
        // the episodes of this one.
        vodDetailJob?.cancel()
        _uiState.value = _uiState.value.copy(
            selectedVodItem = item,
            vodDetail = null,
            vodLoading = true,
            detailError = null
        )
        vodDetailJob = viewModelScope.launch {
            repository.getVodDetail(sourceKey, item.id.toString(), item.name)
                .onSuccess { vodDetail ->
                    _uiState.value = _uiState.value.copy(
                        vodDetail = vodDetail,
                        vodLoading = false,
                        detailError = null
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        vodLoading = false,
                        detailError = error.message ?: "获取影片详情与选集失败"
                    )
                }
        }
    }

    /**
     * Returns from an item to the source's result list: the active source and its cached results
     * stay, and a pending episode fetch is cancelled.
     */
    fun clearSelectedVodItem() {
        vodDetailJob?.cancel()
        _uiState.value =
                _uiState.value.copy(
                        selectedVodItem = null,
                        vodDetail = null,
                        vodLoading = false,
                        detailError = null
                )
    }

    fun toggleFavorite() {
        // Without a loaded film there is nothing to toggle, and the repository is not called.
        val film = _uiState.value.detail?.film ?: return
        // This job is not stored, so load and the source switches never cancel it. favorited takes
        // whatever the repository returns, unless another film has been loaded since.
        viewModelScope.launch {
            val newState = repository.toggleFavorite(film)
            // Films are compared by title only, so a later film with the same title also gets this
            // result.
            if (_uiState.value.detail?.film?.title == film.title) _uiState.value = _uiState.value.copy(isFavorited = newState)
        }
    }
}
