/*
 * Binds a shelf film to onOpenDetail, so invoking this click action opens that film's detail.
 */
package com.dorrerix.tv.ui.screens.home

import com.dorrerix.tv.data.api.FilmCard

internal class OpenFilmDetailFromShelfAction(
    private val onOpenDetail: (FilmCard) -> Unit,
    private val film: FilmCard,
) : () -> Unit {
    override fun invoke() {
        onOpenDetail(film)
    }
}
