/*
 * Builds one shared ApiService lazily. On first access to api, the base URL is read from
 * UrlDecoder, and an OkHttp client that logs full request and response bodies is built. Retrofit
 * then creates the service with Gson conversion. API_BASE_URL is a separate value, also read only
 * on first access.
 */
package com.zalvatro.btv11.data.api

import com.zalvatro.btv11.utils.UrlDecoder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitInstance {

    private val BASE_URL: String by lazy { UrlDecoder.baseUrl }

    val api: ApiService by lazy {
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY

        val client = OkHttpClient.Builder()
            .addInterceptor(logging)
            .build()

        // Retrofit rejects a base URL whose path does not end in "/", so UrlDecoder.baseUrl must
        // meet that rule.
        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        retrofit.create(ApiService::class.java)
    }

    val API_BASE_URL: String by lazy {
        UrlDecoder.apiBaseUrl
    }
}
