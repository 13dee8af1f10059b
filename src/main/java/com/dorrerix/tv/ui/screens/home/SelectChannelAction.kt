/*
 * Click action that passes targetChannel to onSelectChannel and does nothing when the target is
 * null.
 */
package com.dorrerix.tv.ui.screens.home

import com.dorrerix.tv.data.api.TvChannel

internal class SelectChannelAction(
    private val targetChannel: TvChannel?,
    private val onSelectChannel: (TvChannel) -> Unit,
) : () -> Unit {
    override fun invoke() {
        targetChannel?.also(onSelectChannel)
    }
}
