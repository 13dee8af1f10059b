/*
 * Binds one film to the detail callback, giving a no-argument click action that opens that film.
 */
package com.dorrerix.tv.ui.screens.home

import com.dorrerix.tv.data.api.FilmCard

internal class OpenFilmDetailAction(
    private val onOpenDetail: (FilmCard) -> Unit,
    private val film: FilmCard,
) : () -> Unit {
    override fun invoke() {
        onOpenDetail(film)
    }
}
