/*
 * Names five phases of an update dialog, from prompt to error.
 */
package com.dorrerix.tv.ui.components

internal enum class UpdateModalPhase {
    PROMPT,
    DOWNLOADING,
    NEEDS_PERMISSION,
    INSTALL_FALLBACK,
    ERROR,
}
