package com.dorrerix.tv.ui.screens.category

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorrerix.tv.data.api.TvSubCategory
import com.dorrerix.tv.ui.components.NavPill
import com.dorrerix.tv.ui.components.TvLoadingIndicator

/**
 * One option of the open filter strip; options are label-to-value pairs. It is selected when its
 * value is the filter's current one ("全部" stands for no filter) and picks it when clicked.
 */
@Composable
internal fun CategoryOptionItem(
    options: List<Pair<String, String>>,
    index: Int,
    state: CategoryUiState,
    onSelectGenre: (String) -> Unit,
    onSelectYear: (String) -> Unit,
    onSelectRegion: (String) -> Unit,
    onSelectSort: (String) -> Unit,
    openMenuState: String?,
) {
    val (label, value) = options[index]
    val (current, onSelect) = when (openMenuState) {
        "genre" -> state.selectedGenre to onSelectGenre
        "year" -> state.selectedYear to onSelectYear
        "region" -> state.selectedRegion to onSelectRegion
        else -> state.selectedSort to onSelectSort
    }
    NavPill(
        text = label,
        selected = current == value || (current.isBlank() && value == "全部"),
        onClick = { onSelect(value) },
    )
}

/** A sub-category in the side column: it filters the channel by its genre. */
@Composable
internal fun SubCategoryItem(subCategory: TvSubCategory, state: CategoryUiState, onSelectGenre: (String) -> Unit) {
    NavPill(
        text = subCategory.title,
        selected = state.selectedGenre == subCategory.genre,
        onClick = { onSelectGenre(subCategory.genre) },
        modifier = Modifier.fillMaxWidth(),
    )
}

/** The spinner under the grid while the next page loads. */
@Composable
internal fun FooterLoading() {
    Box(Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
        TvLoadingIndicator(size = 28.dp, strokeWidth = 2.dp)
    }
}
