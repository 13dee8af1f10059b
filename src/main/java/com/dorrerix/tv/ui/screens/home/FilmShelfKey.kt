/*
 * Builds a lazy-list key for a film card by joining the shelf id with the film's id, doubanId and
 * title.
 */
package com.dorrerix.tv.ui.screens.home

import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.TvShelf

internal class FilmShelfKey(
    private val shelf: TvShelf,
) : (FilmCard) -> Any {
    override fun invoke(film: FilmCard): Any =
        "${shelf.id}_${film.id}_${film.doubanId}_${film.title}"
}
