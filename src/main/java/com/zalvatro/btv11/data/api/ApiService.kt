/*
 * Declares the backend calls for Retrofit, with Gson converting each JSON response. Fixed paths
 * resolve against the base URL given in RetrofitInstance, while the channel, movie and series
 * calls take their address per call through @Url. All calls are suspend functions, so they must be
 * called from a coroutine. Episodes are fetched by POSTing a prebuilt RequestBody, and the reply
 * comes back wrapped in EncryptedResponse.
 */
package com.zalvatro.btv11.data.api

import com.zalvatro.btv11.data.models.AppVersion
import com.zalvatro.btv11.data.models.ChannelsResponse
import com.zalvatro.btv11.data.models.MoviesResponse
import com.zalvatro.btv11.data.models.SearchResponse
import com.zalvatro.btv11.data.models.SectionsResponse
import com.zalvatro.btv11.data.models.SeriesResponse
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiService {
    
    @GET("get_sections2.php")
    suspend fun getSections(): SectionsResponse
    
    @GET
    suspend fun getChannels(@Url url: String): ChannelsResponse
    
    @GET
    suspend fun getMovies(@Url url: String): MoviesResponse

    @GET
    suspend fun getSeries(@Url url: String): SeriesResponse
    
    @POST("temporada2.php")
    suspend fun getEpisodes(@Body payload: RequestBody): EncryptedResponse

    @GET("check_version.php")
    suspend fun checkVersion(): AppVersion

    /**
     * Retrofit appends the text as an encoded query=... parameter.
     */
    @GET("buscar.php")
    suspend fun search(@Query("query") query: String): SearchResponse
}
