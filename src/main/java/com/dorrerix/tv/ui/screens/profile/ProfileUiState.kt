/*
 * Immutable display state for the profile screen, holding member data, QR login fields, watch
 * history and a paged favourites list.
 */
package com.dorrerix.tv.ui.screens.profile

import com.dorrerix.tv.data.api.FavoriteItem
import com.dorrerix.tv.data.api.MemberProfile
import com.dorrerix.tv.data.api.WatchHistoryItem

data class ProfileUiState(
    val member: MemberProfile? = null,
    val serverUrl: String = "",
    /** 用于生成二维码的 URL */
    val qrUrl: String = "",
    /** 二维码状态，初始为 idle */
    val qrStatus: String = "idle",
    val qrError: String? = null,
    /** 观影历史 */
    val history: List<WatchHistoryItem> = emptyList(),
    /** 收藏列表 */
    val favorites: List<FavoriteItem> = emptyList(),
    val favPage: Int = 1,
    val favTotal: Long = 0,
    val favLoadingMore: Boolean = false,
    val statusBanner: String? = null,
) {
    /**
     * Compares the loaded count against the reported total: 20 of 45 gives true, and an empty list
     * with total 0 gives false.
     */
    val favHasMore: Boolean get() = favorites.size < favTotal
}
