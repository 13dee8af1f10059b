/*
 * Persists the server address, the auth token, the signed-in member as JSON and the dismissed
 * update code in a private SharedPreferences file. The member is also mirrored in a StateFlow, so
 * the UI can observe sign-in and sign-out. Writes go through apply, which updates the in-memory
 * preferences at once and reaches disk later; the flow is set right after. The companion holds the
 * rule for treating two history entries as the same film.
 */
package com.dorrerix.tv.data.local

import android.content.Context
import com.dorrerix.tv.BuildConfig
import com.dorrerix.tv.data.api.MemberProfile
import com.dorrerix.tv.data.api.WatchHistoryItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/** The app's settings and signed-in member, kept in SharedPreferences. */
class AppPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("dorrerix_tv", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Seeded from disk at construction, so observers see a member saved by an earlier run before
     * any network call.
     */
    private val _memberFlow = MutableStateFlow(readMember())
    val memberFlow: StateFlow<MemberProfile?> = _memberFlow.asStateFlow()

    /**
     * A missing or blank stored value falls back to the build's default address.
     */
    fun getServerUrl(): String =
        prefs.getString(KEY_SERVER_URL, null)?.takeIf { it.isNotBlank() } ?: BuildConfig.DEFAULT_SERVER_URL

    fun setServerUrl(url: String) {
        prefs.edit().putString(KEY_SERVER_URL, url.trim().trimEnd('/')).apply()
    }

    /**
     * An empty token means signed out; NetworkClient's interceptor then sends no Authorization
     * header.
     */
    fun getToken(): String = prefs.getString(KEY_TOKEN, "").orEmpty()

    fun getMember(): MemberProfile? = _memberFlow.value

    /**
     * The token defaults to the current one, so refreshing the profile keeps the session; a null
     * member also blanks the token, which signs out.
     */
    fun setMember(member: MemberProfile?, token: String = getToken()) {
        prefs.edit()
            .putString(KEY_MEMBER, member?.let { json.encodeToString(MemberProfile.serializer(), it) })
            .putString(KEY_TOKEN, if (member == null) "" else token)
            .apply()
        _memberFlow.value = member
    }

    fun getIgnoredUpdateCode(): Int = prefs.getInt(KEY_IGNORED_UPDATE, 0)

    fun setIgnoredUpdateCode(versionCode: Int) {
        prefs.edit().putInt(KEY_IGNORED_UPDATE, versionCode).apply()
    }

    /**
     * A value that fails to decode yields null, so the app starts signed out instead of crashing.
     */
    private fun readMember(): MemberProfile? = prefs.getString(KEY_MEMBER, null)?.let {
        runCatching { json.decodeFromString(MemberProfile.serializer(), it) }.getOrNull()
    }

    companion object {
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_TOKEN = "member_token"
        private const val KEY_MEMBER = "member"
        private const val KEY_IGNORED_UPDATE = "ignored_update_code"

        /**
         * Two history entries are the same film when their content ids match, or, where either has
         * none, when their titles match ignoring case and surrounding spaces.
         */
        fun isSameHistoryFilm(a: WatchHistoryItem, b: WatchHistoryItem): Boolean =
            if (a.contentId > 0 && b.contentId > 0) {
                // Used only when both ids are positive; for example ids 12 and 12 match even if
                // the titles differ.
                a.contentId == b.contentId
            } else {
                // A blank title on the first entry never matches, so two untitled entries are not
                // merged; " Alien " and "alien" match when either id is 0.
                a.title.isNotBlank() && a.title.trim().equals(b.title.trim(), ignoreCase = true)
            }
    }
}
