/*
 * Serializable shapes from the VOD side: the list of sources, where a film was found on each, one
 * source's search hits and a title's detail with its episodes. Ids are Long here, while the detail
 * and history calls take them as strings, so callers convert with toString.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.Serializable

/**
 * The key has no default and must be present; when a match is built from a source, a blank name is
 * replaced by its key.
 */
@Serializable
data class VodSourceInfo(val key: String, val name: String = "")

/** Where a film was found on one VOD source. */
@Serializable
data class VodMatchResult(
    val sourceKey: String,
    val sourceName: String = "",
    val vodId: Long = 0L,
    val vodName: String = "",
)

/** One item of a VOD source's search results. */
@Serializable
data class VodDramaItem(
    val id: Long = 0L,
    val name: String = "",
    val doubanId: String = "",
    val pic: String = "",
    val picSlide: String = "",
    val score: String = "",
    val year: String = "",
    val area: String = "",
    val type: String = "",
    val vodClass: String = "",
    val tags: List<String> = emptyList(),
    val remarks: String = "",
    val director: String = "",
    val actor: String = "",
    val blurb: String = "",
)

/**
 * One playable entry; resolveBestPlayableSource treats a detail with no episodes as a source that
 * does not play.
 */
@Serializable
data class VodEpisode(val name: String = "", val url: String = "")

@Serializable
data class VodDetailData(
    val id: Long = 0L,
    val name: String = "",
    val pic: String = "",
    val picSlide: String = "",
    val score: String = "",
    val year: String = "",
    val area: String = "",
    val type: String = "",
    val remarks: String = "",
    val director: String = "",
    val actor: String = "",
    val blurb: String = "",
    val episodes: List<VodEpisode> = emptyList(),
)
