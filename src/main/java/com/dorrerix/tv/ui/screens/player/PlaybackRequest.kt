/*
 * Carries a film, its match results and episode list, two selection indices and a start position
 * that defaults to zero milliseconds.
 */
package com.dorrerix.tv.ui.screens.player

import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.api.VodMatchResult

data class PlaybackRequest(
    val film: FilmCard,
    val matches: List<VodMatchResult>,
    val activeSourceIndex: Int,
    val episodes: List<VodEpisode>,
    val episodeIndex: Int,
    val startPositionMs: Long = 0L
)
