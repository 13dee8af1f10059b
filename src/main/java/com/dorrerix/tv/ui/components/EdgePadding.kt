package com.dorrerix.tv.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The horizontal edge padding that rows inside a ProvideEdgePaddingBringIntoView keep. */
private val LocalHorizontalEdgePadding = staticCompositionLocalOf<Dp?> { null }

/** Brings a focused item that is cut off by an edge into view, padPx clear of that edge. */
@OptIn(ExperimentalFoundationApi::class)
private class EdgePaddingSpec(private val padPx: Float) : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        val leading = offset - padPx
        val trailing = offset + size + padPx - containerSize
        return when {
            // fully in view: nothing to do, or a list that can't scroll further would keep trying
            offset >= 0 && offset + size <= containerSize -> 0f
            leading < 0 || size + 2 * padPx > containerSize -> leading
            else -> trailing
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ProvideEdgePadding(padding: Dp, content: @Composable () -> Unit) {
    val padPx = with(LocalDensity.current) { padding.toPx() }
    val spec = remember(padPx) { EdgePaddingSpec(padPx) }
    CompositionLocalProvider(LocalBringIntoViewSpec provides spec, content = content)
}

/**
 * Lists inside keep a focused item clear of the screen edge as it scrolls into view: vertical
 * lists by vertical, EdgePaddedLazyRows by horizontal.
 */
@Composable
fun ProvideEdgePaddingBringIntoView(horizontal: Dp, vertical: Dp, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalHorizontalEdgePadding provides horizontal) {
        ProvideEdgePadding(vertical, content)
    }
}

/** A LazyRow padded by horizontalPadding and verticalPadding, whose focused item keeps clear of its edges. */
@Composable
fun EdgePaddedLazyRow(
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 0.dp,
    verticalPadding: Dp = 0.dp,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    items: LazyListScope.() -> Unit,
) {
    ProvideEdgePadding(horizontalPadding.takeIf { it > 0.dp } ?: LocalHorizontalEdgePadding.current ?: 0.dp) {
        LazyRow(
            modifier = modifier,
            contentPadding = PaddingValues(horizontal = horizontalPadding, vertical = verticalPadding),
            horizontalArrangement = horizontalArrangement,
            content = items,
        )
    }
}
