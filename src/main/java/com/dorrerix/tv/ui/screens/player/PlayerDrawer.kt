/*
 * Enumerates four drawer states: none, episodes, sources and settings.
 */
package com.dorrerix.tv.ui.screens.player

enum class PlayerDrawer { NONE, EPISODES, SOURCES, SETTINGS }
