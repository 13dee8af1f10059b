/*
 * Renders one related film as a landscape card, reading the film from the shared item list by
 * index. The click handler is remembered per callback and film.
 */
package com.dorrerix.tv.ui.screens.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.ui.components.LandscapeCard

internal class DetailRelatedCardItem(
    private val items: List<Any?>,
    private val onOpenRelated: (FilmCard) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Every entry in items is expected to be a FilmCard; any other type throws
        // ClassCastException here.
        val rel = items[index] as FilmCard
        // The subtitle uses at most two genres, so ["Drama","Crime","War"] gives "Drama · Crime".
        // A blank backdrop falls back to the poster.
        LandscapeCard(
            title = rel.title,
            subtitle = rel.genres.take(2).joinToString(" · "),
            imageUrl = rel.backdrop.ifBlank { rel.poster },
            rate = rel.rate,
            onClick = remember(onOpenRelated, rel) { DetailRelatedClick(onOpenRelated, rel) },
            width = 200.dp,
            height = 114.dp,
        )
    }
}
