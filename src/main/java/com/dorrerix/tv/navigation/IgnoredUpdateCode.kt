/*
 * Stores the given version code as ignored in the repository's preferences.
 */
package com.dorrerix.tv.navigation

import com.dorrerix.tv.data.repository.DorrerixRepository

suspend fun saveIgnoredUpdateCode(repository: DorrerixRepository, versionCode: Int) {
    repository.preferences.setIgnoredUpdateCode(versionCode)
}
