package com.dorrerix.tv.ui.screens.search

/** 远程请求打开影片详情的事件。 */
data class RemoteOpenFilmEvent(
    val cmdSeq: Long,
    val filmId: Long,
    val doubanId: String,
    val title: String,
)
