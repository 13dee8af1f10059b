/*
 * Immutable press count and last press time in milliseconds, both defaulting to zero.
 */
package com.dorrerix.tv.navigation

data class ExitBackState(
    val count: Int = 0,
    val lastPressAtMs: Long = 0L,
)
