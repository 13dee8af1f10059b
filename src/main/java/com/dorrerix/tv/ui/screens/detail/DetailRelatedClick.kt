/*
 * Click callback that passes its captured film to onOpenRelated.
 */
package com.dorrerix.tv.ui.screens.detail

import com.dorrerix.tv.data.api.FilmCard

internal class DetailRelatedClick(
    private val onOpenRelated: (FilmCard) -> Unit,
    private val rel: FilmCard,
) : () -> Unit {
    override fun invoke() {
        onOpenRelated(rel)
    }
}
