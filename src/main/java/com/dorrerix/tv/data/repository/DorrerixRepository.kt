package com.dorrerix.tv.data.repository

import com.dorrerix.tv.data.api.AppUpdateInfo
import com.dorrerix.tv.data.api.ChannelList
import com.dorrerix.tv.data.api.FavoriteItem
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.FilmDetailData
import com.dorrerix.tv.data.api.FilmPage
import com.dorrerix.tv.data.api.HomeData
import com.dorrerix.tv.data.api.LoginQrStatus
import com.dorrerix.tv.data.api.MemberProfile
import com.dorrerix.tv.data.api.NetworkClient
import com.dorrerix.tv.data.api.QrSession
import com.dorrerix.tv.data.api.SearchQrStatus
import com.dorrerix.tv.data.api.VodDetailData
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.api.VodSourceInfo
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.data.local.AppPreferences
import kotlin.coroutines.cancellation.CancellationException

/** What resolveBestPlayableSource found to play, with the matches and results it learnt on the way. */
data class ResolvedPlayback(
    val film: FilmCard,
    val match: VodMatchResult,
    val episodes: List<VodEpisode>,
    val episodeIndex: Int,
    val startPositionMs: Long,
    val allMatches: List<VodMatchResult>,
    val updatedSourceResults: Map<String, List<VodDramaItem>>,
)

class DorrerixRepository(
    private val network: NetworkClient,
    val preferences: AppPreferences,
) {
    private val api get() = network.api

    /** Like runCatching, but a cancelled coroutine stays cancelled. */
    private inline fun <T> call(block: () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun getHome(): Result<HomeData> = call { api.getHome() }

    suspend fun getChannels(): Result<ChannelList> = call { api.getChannels() }

    suspend fun getFilms(
        channelPath: String,
        genre: String,
        area: String,
        year: String,
        sort: String,
        page: Int,
        pageSize: Int,
    ): Result<FilmPage> = call { api.getFilms(channelPath, genre, area, year, sort, page, pageSize) }

    suspend fun searchFilms(query: String, page: Int): Result<FilmPage> = call { api.searchFilms(query, page) }

    suspend fun getFilmDetail(contentId: Long, doubanId: String, title: String): Result<FilmDetailData> =
        call { api.getFilmDetail(contentId, doubanId, title) }

    suspend fun getVodSources(): Result<List<VodSourceInfo>> = call { api.getVodSources() }

    suspend fun matchVod(contentId: Long, doubanId: String, title: String, year: String): Result<List<VodMatchResult>> =
        call { api.matchVod(contentId, doubanId, title, year) }

    suspend fun searchVodBySource(
        sourceKey: String,
        query: String,
        page: Int = 1,
        pageSize: Int = 20,
    ): Result<List<VodDramaItem>> = call { api.searchVod(sourceKey, query, page, pageSize) }

    suspend fun getVodDetail(sourceKey: String, vodId: String, name: String): Result<VodDetailData> =
        call { api.getVodDetail(sourceKey, vodId, name) }

    /**
     * Finds the first source that really plays the film. The watch-history source comes first,
     * then the known matches in order, then each other source, searched by title (or taken from
     * the results already cached for it). A candidate plays when its VOD detail has episodes; the
     * history's episode and position apply only when the candidate is the history's own item.
     * Returns null when nothing plays.
     */
    suspend fun resolveBestPlayableSource(
        detail: FilmDetailData,
        sources: List<VodSourceInfo>,
        matches: List<VodMatchResult>,
        sourceResults: Map<String, List<VodDramaItem>>,
    ): ResolvedPlayback? {
        val film = detail.film
        val history = detail.watchHistory
        val allMatches = matches.toMutableList()
        val results = sourceResults.toMutableMap()
        val tried = mutableSetOf<String>()

        suspend fun tryMatch(match: VodMatchResult): ResolvedPlayback? {
            if (!tried.add("${match.sourceKey}:${match.vodId}")) return null
            val vod = getVodDetail(match.sourceKey, match.vodId.toString(), match.vodName).getOrNull()
            if (vod == null || vod.episodes.isEmpty()) return null
            if (allMatches.none { it.sourceKey == match.sourceKey && it.vodId == match.vodId }) allMatches += match
            val resumes = history != null && history.sourceKey == match.sourceKey && history.vodId == match.vodId.toString()
            val episodeIndex = if (resumes) history!!.episode.coerceIn(0, vod.episodes.lastIndex) else 0
            return ResolvedPlayback(
                film = film,
                match = match,
                episodes = vod.episodes,
                episodeIndex = episodeIndex,
                startPositionMs = if (resumes) (history!!.progress * 1000).toLong() else 0L,
                allMatches = allMatches.toList(),
                updatedSourceResults = results.toMap(),
            )
        }

        if (history != null && history.sourceKey.isNotBlank() && history.vodId.isNotBlank()) {
            val fromHistory = matches.firstOrNull { it.sourceKey == history.sourceKey && it.vodId.toString() == history.vodId }
                ?: VodMatchResult(
                    sourceKey = history.sourceKey,
                    sourceName = history.sourceName.ifBlank { history.sourceKey },
                    vodId = history.vodId.toLongOrNull() ?: 0L,
                    vodName = history.title.ifBlank { film.title },
                )
            tryMatch(fromHistory)?.let { return it }
        }
        for (match in matches) tryMatch(match)?.let { return it }

        val title = film.title.trim()
        if (title.isEmpty()) return null
        for (source in sources) {
            if (matches.any { it.sourceKey == source.key }) continue
            val items = results[source.key] ?: searchVodBySource(source.key, title).getOrNull()?.also {
                results[source.key] = it
            } ?: continue
            val item = items.firstOrNull { it.name.trim().equals(title, ignoreCase = true) } ?: continue
            val match = VodMatchResult(
                sourceKey = source.key,
                sourceName = source.name.ifBlank { source.key },
                vodId = item.id,
                vodName = item.name,
            )
            tryMatch(match)?.let { return it }
        }
        return null
    }

    /** Returns whether the film is a favourite afterwards; false when the call fails. */
    suspend fun toggleFavorite(film: FilmCard): Boolean = call {
        api.toggleFavorite(film.id, film.doubanId, film.title, film.poster, film.rate, film.year, film.mediaType).favorited
    }.getOrDefault(false)

    /** One page of favourites and the total count; an empty page with 0 when the call fails. */
    suspend fun getFavoritesPage(page: Int, pageSize: Int): Pair<List<FavoriteItem>, Long> =
        call { api.getFavorites(page, pageSize) }
            .fold(onSuccess = { it.items to it.total }, onFailure = { emptyList<FavoriteItem>() to 0L })

    suspend fun deleteFavoriteItem(item: FavoriteItem): Result<Unit> =
        call { api.deleteFavorite(item.id, item.contentId, item.doubanId, item.title); Unit }

    /** Clears the favourites; the list shown is passed for callers that hold it, the server clears all. */
    suspend fun clearFavorites(items: List<FavoriteItem>): Result<Unit> = call { api.clearFavorites(); Unit }

    /** The watch history, newest first; empty when the call fails. */
    suspend fun getHistory(): List<WatchHistoryItem> = call { api.getHistory() }.getOrDefault(emptyList())

    suspend fun deleteHistoryItem(item: WatchHistoryItem): Result<Unit> =
        call { api.deleteHistory(item.serverId, item.contentId, item.title); Unit }

    suspend fun clearHistory(): Result<Unit> = call { api.clearHistory(); Unit }

    /** Saves how far an episode was watched, so the history rows show it. */
    suspend fun saveProgress(
        film: FilmCard,
        match: VodMatchResult,
        episodeIndex: Int,
        episodeLabel: String,
        positionMs: Long,
        durationMs: Long,
    ): Result<Unit> = call {
        api.saveProgress(
            contentId = film.id,
            doubanId = film.doubanId,
            title = film.title,
            cover = film.backdrop.ifBlank { film.poster },
            sourceKey = match.sourceKey,
            sourceName = match.sourceName,
            vodId = match.vodId.toString(),
            episode = episodeIndex,
            episodeLabel = episodeLabel,
            progressSeconds = positionMs / 1000.0,
            durationSeconds = durationMs.coerceAtLeast(0L) / 1000.0,
        )
        Unit
    }

    suspend fun createLoginQr(): Result<QrSession> = call { api.createLoginQr() }

    /** Polls a login QR; a confirmed login is stored as the signed-in member. */
    suspend fun pollLoginQr(code: String): Result<LoginQrStatus> = call {
        api.pollLoginQr(code).also { status ->
            if (status.status == "confirmed" && status.member != null) preferences.setMember(status.member, status.token)
        }
    }

    /** The signed-in member as the server has it now; null when nobody is signed in. */
    suspend fun refreshMember(): Result<MemberProfile?> {
        if (preferences.getToken().isBlank()) return Result.success(null)
        return call { api.getMember().also { preferences.setMember(it) } }
    }

    /** Signs out here even when the server cannot be told. */
    suspend fun logout() {
        call { api.logout() }
        preferences.setMember(null)
    }

    suspend fun createSearchQr(): Result<QrSession> = call { api.createSearchQr() }

    suspend fun pollSearchQr(code: String, afterSeq: Long, waitSeconds: Int): Result<SearchQrStatus> =
        call { api.pollSearchQr(code, afterSeq, waitSeconds) }

    suspend fun getAppVersion(): Result<AppUpdateInfo> = call { api.getAppVersion() }

    fun setServerUrl(url: String) = preferences.setServerUrl(url)
}
