/*
 * Serializable shapes of the catalogue payloads the server returns: the home page, channels with
 * their filter presets, paged film lists, a film's detail and the app update info. FilmCard is the
 * shared unit nested inside hero lists, shelves, pages and details. Defaults on nearly every field
 * let a payload leave keys out and still decode, so an empty string or list usually means the
 * server sent nothing for it.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.Serializable

/** A film as lists, shelves and the hero carousel show it. */
@Serializable
data class FilmCard(
    val id: Long = 0L,
    val doubanId: String = "",
    val title: String = "",
    val rate: String = "",
    val year: String = "",
    val region: String = "",
    val genres: List<String> = emptyList(),
    val poster: String = "",
    val backdrop: String = "",
    val posterWide: String = "",
    val synopsis: String = "",
    val directors: List<String> = emptyList(),
    val actors: List<String> = emptyList(),
    val duration: String = "",
    val episodeInfo: String = "",
    val mediaType: String = "",
)

/**
 * The film field has no default, so a detail payload without it fails to decode;
 * resolveBestPlayableSource starts from watchHistory and tries vodMatches in their order.
 */
@Serializable
data class FilmDetailData(
    val film: FilmCard,
    val vodMatches: List<VodMatchResult> = emptyList(),
    val isFavorited: Boolean = false,
    val watchHistory: WatchHistoryItem? = null,
    val related: List<FilmCard> = emptyList(),
)

@Serializable
data class TvSubCategory(
    val id: Long = 0L,
    val title: String = "",
    val genre: String = "",
    val icon: String = "",
)

@Serializable
data class TvChannel(
    val id: Long = 0L,
    val path: String = "",
    val title: String = "",
    val subCategories: List<TvSubCategory> = emptyList(),
)

@Serializable
data class TvShelf(
    val id: String = "",
    val title: String = "",
    /** "poster" or "landscape" */
    val layout: String = "poster",
    /** Path of the channel that the shelf's "more" opens; blank for none. */
    val channel: String = "",
    val items: List<FilmCard> = emptyList(),
)

/**
 * The continue-watching row reuses the history entry type, so HistoryLandscapeCard can draw these
 * items directly.
 */
@Serializable
data class HomeData(
    val hero: List<FilmCard> = emptyList(),
    val continueWatching: List<WatchHistoryItem> = emptyList(),
    val shelves: List<TvShelf> = emptyList(),
    val channels: List<TvChannel> = emptyList(),
)

@Serializable
data class SortOption(val label: String, val value: String)

@Serializable
data class FilterPresets(
    val genres: List<String> = emptyList(),
    val years: List<String> = emptyList(),
    val regions: List<String> = emptyList(),
    val sorts: List<SortOption> = emptyList(),
)

@Serializable
data class ChannelList(
    val channels: List<TvChannel> = emptyList(),
    val filters: FilterPresets = FilterPresets(),
)

/**
 * Page and totalPages default to 1, so a payload without paging fields reads as a single, final
 * page.
 */
@Serializable
data class FilmPage(
    val items: List<FilmCard> = emptyList(),
    val page: Int = 1,
    val totalPages: Int = 1,
    val total: Long = 0L,
)

/**
 * VersionCode has no default and must be present. With minVersionCode left at 0, no positive
 * installed version code falls below it.
 */
@Serializable
data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String = "",
    val apkUrl: String = "",
    val fileSize: Long = 0L,
    val sha256: String = "",
    val changelog: String? = null,
    val forceUpdate: Boolean = false,
    /** Installed versions below this code must update. */
    val minVersionCode: Int = 0,
)
