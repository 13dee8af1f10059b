/*
 * Holds an immutable state of the detail screen: the film, registered sources and their matches,
 * per-source search results keyed by source key, the chosen candidate with its detail, and loading
 * and error flags. The getters below derive values from activeSourceKey.
 */
package com.dorrerix.tv.ui.screens.detail

import com.dorrerix.tv.data.api.FilmDetailData
import com.dorrerix.tv.data.api.VodDetailData
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.api.VodSourceInfo

data class DetailUiState(
    val loading: Boolean = true,
    val detail: FilmDetailData? = null,
    /** 登録源 */
    val sources: List<VodSourceInfo> = emptyList(),
    /** この作品が各源で引っかかった抽出結果 */
    val matches: List<VodMatchResult> = emptyList(),
    /** 選択中の源のキー。null なら源選択前 */
    val activeSourceKey: String? = null,
    /** 源キー → その源の検索結果 */
    val sourceResultsMap: Map<String, List<VodDramaItem>> = emptyMap(),
    val sourceSearching: Boolean = false,
    val sourceError: String? = null,
    /** リスト上で選択された候補 */
    val selectedVodItem: VodDramaItem? = null,
    val vodDetail: VodDetailData? = null,
    val vodLoading: Boolean = false,
    val detailError: String? = null,
    /** お気に入り登録済みか */
    val isFavorited: Boolean = false,
    /** クイック再生中フラグ */
    val quickPlaying: Boolean = false,
    val quickPlayError: String? = null,
    val error: String? = null,
) {
    /**
     * Null when no key is selected or no source has that key; with duplicate keys the first one in
     * sources wins.
     */
    val activeSource: VodSourceInfo?
        get() = activeSourceKey?.let { key -> sources.firstOrNull { it.key == key } }

    /**
     * Empty before a source is chosen and while the chosen key has no entry in sourceResultsMap.
     */
    val activeSourceResults: List<VodDramaItem>
        get() = activeSourceKey?.let { sourceResultsMap[it] } ?: emptyList()

    val activeEpisodes: List<VodEpisode>
        get() = vodDetail?.episodes ?: emptyList()
}
