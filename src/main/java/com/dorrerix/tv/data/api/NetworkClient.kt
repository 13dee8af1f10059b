package com.dorrerix.tv.data.api

import com.dorrerix.tv.data.local.AppPreferences
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * HTTP clients for the media server. The API follows the server address saved in the
 * preferences, and every call carries the signed-in member's token.
 */
class NetworkClient(private val preferences: AppPreferences) {
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
    }

    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        // The search QR's long poll holds a call for up to 22 s.
        .readTimeout(35, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val token = preferences.getToken()
            val request = chain.request()
            chain.proceed(
                if (token.isBlank()) request
                else request.newBuilder().header("Authorization", "Bearer $token").build()
            )
        }
        .build()

    /** For the player's streams and the update download: no read deadline on large bodies. */
    val mediaOkHttpClient: OkHttpClient = okHttpClient.newBuilder()
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    private var apiBaseUrl = ""
    private var cachedApi: DorrerixApi? = null

    val api: DorrerixApi
        @Synchronized get() {
            val baseUrl = preferences.getServerUrl().trimEnd('/') + "/"
            cachedApi?.takeIf { baseUrl == apiBaseUrl }?.let { return it }
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
                .build()
                .create(DorrerixApi::class.java)
                .also {
                    apiBaseUrl = baseUrl
                    cachedApi = it
                }
        }
}
