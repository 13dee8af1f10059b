/*
 * Holds one shared composable lambda that draws a thin full-width divider for a lazy list item,
 * and returns that same lambda from the getter for every call.
 */
package com.dorrerix.tv.ui.screens.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorrerix.tv.ui.theme.DorrerixColors

@Suppress("ktlint:standard:function-naming")
public object ComposableSingletonsDetailScreenKt {
  /** 一覧の区切り線（細い横線） */
  private val divider: @Composable LazyItemScope.() -> Unit = {
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 6.dp, vertical = 4.dp)
        .height(1.dp)
        .background(DorrerixColors.hairlineRim)
    )
  }

  public fun getDivider(): @Composable LazyItemScope.() -> Unit = divider
}
