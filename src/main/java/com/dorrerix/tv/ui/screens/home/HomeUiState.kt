/*
 * By default the state is loading, with empty data and no error.
 */
package com.dorrerix.tv.ui.screens.home

import com.dorrerix.tv.data.api.HomeData

data class HomeUiState(
    val loading: Boolean = true,
    val data: HomeData = HomeData(),
    val error: String? = null,
)
