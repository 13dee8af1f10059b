/*
 * Builds the bar at the top of the pages, its clock and the app's logo. TopNavBar lays out one
 * row: the logo, a fixed home pill, a horizontally scrolling list of channel pills, then the
 * search and profile pills and the clock. Which pill is gold comes from comparing active with
 * fixed keys and each channel's path with selectedChannel, so the caller owns all selection.
 * StatusClock keeps its own time state and wakes once a minute. DorrerixLogo is also drawn large
 * by the splash overlay.
 */
package com.dorrerix.tv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dorrerix.tv.data.api.TvChannel
import com.dorrerix.tv.ui.theme.DorrerixColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * The bar over every page: home, the channels, search and the profile (the member's name when
 * signed in), with the clock. active is "home", "search", "profile" or another page's name;
 * selectedChannel is the path of the channel to highlight. Focus entering the bar scrolls the page
 * back to its top.
 */
@Composable
fun TopNavBar(
    active: String,
    channels: List<TvChannel>,
    memberName: String? = null,
    onSelectHome: () -> Unit,
    onSelectChannel: (TvChannel) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenProfile: () -> Unit,
    onScrollToTop: () -> Unit = {},
    modifier: Modifier = Modifier,
    selectedChannel: String? = null,
) {
    // hasFocus is true while the row or any pill inside it holds focus, so moving focus into the
    // bar from the page calls onScrollToTop.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 40.dp, vertical = 14.dp)
            .onFocusChanged { if (it.hasFocus) onScrollToTop() },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DorrerixLogo()
        Spacer(Modifier.padding(horizontal = 8.dp))
        NavPill(text = "首页", selected = active == "home", onClick = onSelectHome, leadingIcon = Icons.Rounded.Home)
        // weight(1f) gives the channel list the space left between the fixed pills, and it scrolls
        // when the channels overflow. Keying by path ties each pill to its channel when the list
        // changes, so two channels with the same path would break the list.
        LazyRow(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(channels, key = { it.path }) { channel ->
                NavPill(text = channel.title, selected = channel.path == selectedChannel, onClick = { onSelectChannel(channel) })
            }
        }
        NavPill(text = "搜索", selected = active == "search", onClick = onOpenSearch, leadingIcon = Icons.Rounded.Search)
        // A null or blank member name falls back to the fixed label.
        NavPill(
            text = memberName?.takeIf { it.isNotBlank() } ?: "我的",
            selected = active == "profile",
            onClick = onOpenProfile,
            leadingIcon = Icons.Rounded.Person,
        )
        StatusClock()
    }
}

/** The time of day, HH:mm, turning over with the minute. */
@Composable
fun StatusClock(modifier: Modifier = Modifier) {
    // The clock time is remembered here, so the Text recomposes only when the loop writes a new
    // value.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) {
        while (true) {
            // This sleeps until the next whole minute of the epoch clock. For example, a reading
            // 5,000 ms past a minute gives a delay of 55,000 ms, after which the clock is read
            // again.
            delay(60_000 - now % 60_000)
            now = System.currentTimeMillis()
        }
    }
    // The time is formatted with the default locale and time zone.
    Text(
        text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(now)),
        modifier = modifier,
        color = DorrerixColors.textSecondary,
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
    )
}

/** The app's name in the theme's gold. */
@Composable
fun DorrerixLogo(modifier: Modifier = Modifier, fontSize: Int = 24) {
    Text(
        text = "赞片",
        modifier = modifier,
        color = DorrerixColors.goldPrimary,
        fontSize = fontSize.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 2.sp,
    )
}
