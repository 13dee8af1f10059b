/*
 * The two result tabs the search page can show.
 */
package com.dorrerix.tv.ui.screens.search

/** 搜索页：站内电影 / 全网资源 */
enum class SearchResultTab {
    SITE,
    ALL_RESOURCES,
}
