/*
 * Draws one source's search results as a header above a horizontal strip of cards. The header
 * shows the source name, then either a spinner with status text while the group loads or the
 * number of items found. Cards appear only when the group has items, and each click passes the
 * group's source and the chosen item to onOpenVodItem. Only the row whose source key equals
 * firstNonEmptyGroupKey gives the shared FocusRequester to its first card, so one card at most
 * holds it.
 */
package com.dorrerix.tv.ui.screens.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodSourceInfo
import com.dorrerix.tv.ui.components.TvLoadingIndicator
import com.dorrerix.tv.ui.theme.DorrerixColors

/**
 * Item key for the LazyRow. As a data class it compares by value, so two entries share a key only
 * when source key, name and vodId all match. It is Serializable, so a Bundle can hold it.
 */
private data class SearchResultKey(
  val sourceKey: String,
  val name: String,
  val vodId: String,
) : java.io.Serializable

@Composable
internal fun SearchResultRow(
  group: VodSourceSearchGroup,
  onOpenVodItem: (VodSourceInfo, VodDramaItem) -> Unit,
  firstResultFocusRequester: FocusRequester,
  firstNonEmptyGroupKey: String?,
) {
  // Only the first group with results binds the initial focus target.
  val bindFirstCard = group.source.key == firstNonEmptyGroupKey
  Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    // Group header — vertical gold bar + name + count / loading indicator.
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
    ) {
      Box(
        modifier = Modifier
          .width(3.dp)
          .height(15.dp)
          .background(DorrerixColors.goldPrimary),
      )
      // A blank source name falls back to the source key, so the title is never blank when the key
      // is set; for example, name "" with key "abc" shows "abc".
      Text(
        text = group.source.name.ifBlank { group.source.key },
        color = DorrerixColors.textPrimary,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      // The spinner and the count never show together, so a group that is still loading shows no
      // count, even if it already holds some items.
      if (group.loading) {
        TvLoadingIndicator(Modifier, 13.dp, 1.8.dp, false)
        Text(
          text = "检索中…",
          color = DorrerixColors.textMuted,
          fontSize = 12.sp,
        )
      } else {
        // The count is group.items.size at this recomposition, so 3 items render as "3 条".
        Text(
          text = "${group.items.size} 条",
          color = DorrerixColors.goldPrimary,
          fontSize = 12.sp,
          fontWeight = FontWeight.Medium,
        )
      }
    }

  // An empty group keeps its header but draws no row of cards.
  if (group.items.isNotEmpty()) {
      LazyRow(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
      ) {
        // Keys must be unique within one LazyRow. Each key joins the source key, the item name and
        // the id as text, so two items clash only when all three match.
        itemsIndexed(
          items = group.items,
          key = { _, item -> SearchResultKey(group.source.key, item.name, item.id.toString()) },
        ) { index, item ->
          SearchResultCard(
            item = item,
            focusRequester = if (bindFirstCard && index == 0) {
              // Only the card at index 0 in the bound group gets the requester, and every other
              // card gets null.
              firstResultFocusRequester
            } else {
              null
            },
            onClick = { onOpenVodItem(group.source, item) },
          )
        }
      }
    }
  }
}
