/*
 * Retrofit declarations of the media server's endpoints. Every method suspends and, as Retrofit
 * does, throws on a non-2xx reply or a body that fails to decode; the repository's call wrapper
 * turns those throws into Result values. Paths carry no leading slash, so they resolve under the
 * base URL NetworkClient builds, which always ends in "/". Calls that send fields are form-encoded
 * POSTs, and the favourite and history writes answer with the resulting state or list. The login
 * and search QR sessions are each created by a POST and then polled by GET with the session code
 * in the path.
 */
package com.dorrerix.tv.data.api

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The media server's HTTP API. */
interface DorrerixApi {
    @GET("api/tv/home")
    suspend fun getHome(): HomeData

    @GET("api/tv/channels")
    suspend fun getChannels(): ChannelList

    /**
     * Every filter is sent even when blank; Retrofit drops only null query values, so an empty
     * string goes out as an empty parameter.
     */
    @GET("api/tv/films")
    suspend fun getFilms(
        @Query("channel") channelPath: String,
        @Query("genre") genre: String,
        @Query("area") area: String,
        @Query("year") year: String,
        @Query("sort") sort: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
    ): FilmPage

    @GET("api/tv/search")
    suspend fun searchFilms(@Query("q") query: String, @Query("page") page: Int): FilmPage

    /**
     * The id travels in the path while doubanId and title go as queries, giving the server more
     * than one key to find the film by.
     */
    @GET("api/tv/films/{id}")
    suspend fun getFilmDetail(
        @Path("id") contentId: Long,
        @Query("doubanId") doubanId: String,
        @Query("title") title: String,
    ): FilmDetailData

    @GET("api/tv/vod/sources")
    suspend fun getVodSources(): List<VodSourceInfo>

    /**
     * ResolveBestPlayableSource tries the returned matches in this list's order.
     */
    @GET("api/tv/vod/match")
    suspend fun matchVod(
        @Query("contentId") contentId: Long,
        @Query("doubanId") doubanId: String,
        @Query("title") title: String,
        @Query("year") year: String,
    ): List<VodMatchResult>

    @GET("api/tv/vod/search")
    suspend fun searchVod(
        @Query("source") sourceKey: String,
        @Query("q") query: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
    ): List<VodDramaItem>

    /**
     * The VOD id is sent as a string; the repository converts the Long vodId of a match with
     * toString.
     */
    @GET("api/tv/vod/detail")
    suspend fun getVodDetail(
        @Query("source") sourceKey: String,
        @Query("id") vodId: String,
        @Query("name") name: String,
    ): VodDetailData

    /**
     * The reply carries the favourite state after the toggle, so the caller need not track it.
     */
    @FormUrlEncoded
    @POST("api/tv/favorites/toggle")
    suspend fun toggleFavorite(
        @Field("contentId") contentId: Long,
        @Field("doubanId") doubanId: String,
        @Field("title") title: String,
        @Field("cover") cover: String,
        @Field("rate") rate: String,
        @Field("year") year: String,
        @Field("mediaType") mediaType: String,
    ): FavoriteState

    @GET("api/tv/favorites")
    suspend fun getFavorites(@Query("page") page: Int, @Query("pageSize") pageSize: Int): FavoritePage

    /**
     * Both the favourite row id and the film keys are sent; the reply is the page that remains.
     */
    @FormUrlEncoded
    @POST("api/tv/favorites/delete")
    suspend fun deleteFavorite(
        @Field("id") id: Long,
        @Field("contentId") contentId: Long,
        @Field("doubanId") doubanId: String,
        @Field("title") title: String,
    ): FavoritePage

    @POST("api/tv/favorites/clear")
    suspend fun clearFavorites(): FavoritePage

    @GET("api/tv/history")
    suspend fun getHistory(): List<WatchHistoryItem>

    /**
     * Progress and duration go in seconds as doubles; the repository divides its millisecond
     * values by 1000.0 before calling.
     */
    @FormUrlEncoded
    @POST("api/tv/history")
    suspend fun saveProgress(
        @Field("contentId") contentId: Long,
        @Field("doubanId") doubanId: String,
        @Field("title") title: String,
        @Field("cover") cover: String,
        @Field("sourceKey") sourceKey: String,
        @Field("sourceName") sourceName: String,
        @Field("vodId") vodId: String,
        @Field("episode") episode: Int,
        @Field("episodeLabel") episodeLabel: String,
        @Field("progress") progressSeconds: Double,
        @Field("duration") durationSeconds: Double,
    ): List<WatchHistoryItem>

    @FormUrlEncoded
    @POST("api/tv/history/delete")
    suspend fun deleteHistory(
        @Field("serverId") serverId: Long,
        @Field("contentId") contentId: Long,
        @Field("title") title: String,
    ): List<WatchHistoryItem>

    @POST("api/tv/history/clear")
    suspend fun clearHistory(): List<WatchHistoryItem>

    @POST("api/tv/login/qr")
    suspend fun createLoginQr(): QrSession

    /**
     * The status moves through pending, scanned, confirmed or expired; only a confirmed reply with
     * a member leads the repository to store a sign-in.
     */
    @GET("api/tv/login/qr/{code}")
    suspend fun pollLoginQr(@Path("code") code: String): LoginQrStatus

    @GET("api/tv/member")
    suspend fun getMember(): MemberProfile

    /**
     * Returns Unit, so whatever body the server sends is ignored.
     */
    @POST("api/tv/logout")
    suspend fun logout()

    @POST("api/tv/search-qr")
    suspend fun createSearchQr(): QrSession

    /**
     * A long poll: afterSeq is the newest seq the TV has seen and waitSeconds asks the server how
     * long to hold; NetworkClient's 35-second read timeout is sized above that hold.
     */
    @GET("api/tv/search-qr/{code}")
    suspend fun pollSearchQr(
        @Path("code") code: String,
        @Query("after") afterSeq: Long,
        @Query("wait") waitSeconds: Int,
    ): SearchQrStatus

    @GET("api/tv/app-version")
    suspend fun getAppVersion(): AppUpdateInfo
}
