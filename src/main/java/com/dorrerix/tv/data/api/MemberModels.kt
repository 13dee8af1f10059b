package com.dorrerix.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MemberProfile(
    val id: Long = 0L,
    val nickname: String = "",
    val email: String = "",
    val isVip: Boolean = false,
    val vipExpiresAt: String = "",
)

/** One watch-history entry; progress and duration are in seconds, episode is an index. */
@Serializable
data class WatchHistoryItem(
    val serverId: Long = 0L,
    val contentId: Long = 0L,
    val doubanId: String = "",
    val title: String = "",
    val cover: String = "",
    val sourceKey: String = "",
    val sourceName: String = "",
    val vodId: String = "",
    val episode: Int = 0,
    val episodeLabel: String = "",
    val progress: Double = 0.0,
    val duration: Double = 0.0,
    val updatedAt: Long = 0L,
)

@Serializable
data class FavoriteItem(
    val id: Long = 0L,
    val contentId: Long = 0L,
    val doubanId: String = "",
    val title: String = "",
    val cover: String = "",
    val rate: String = "",
    val year: String = "",
    val mediaType: String = "",
)

@Serializable
data class FavoritePage(val items: List<FavoriteItem> = emptyList(), val total: Long = 0L)

@Serializable
data class FavoriteState(val favorited: Boolean = false)

/** A QR session: the code the TV polls with and the URL the phone opens. */
@Serializable
data class QrSession(val code: String, val qrUrl: String = "")

@Serializable
data class LoginQrStatus(
    /** pending, scanned, confirmed or expired */
    val status: String,
    val member: MemberProfile? = null,
    val token: String = "",
)

@Serializable
data class SearchQrStatus(
    /** pending, connected (a phone has opened the page) or expired */
    val status: String,
    /** Sequence number of the newest event the server holds. */
    val seq: Long = 0L,
    /** Sequence number of the newest command; 0 when none was sent. */
    val cmdSeq: Long = 0L,
    /** "search" or "open_film" */
    val action: String = "",
    val query: String = "",
    val filmId: Long = 0L,
    val doubanId: String = "",
    val filmTitle: String = "",
)
