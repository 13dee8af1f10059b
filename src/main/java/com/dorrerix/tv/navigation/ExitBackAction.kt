/*
 * Enumerates three back-press outcomes: armed, show a prompt, or exit.
 */
package com.dorrerix.tv.navigation

enum class ExitBackAction {
    ARMED,
    SHOW_PROMPT,
    EXIT,
}
