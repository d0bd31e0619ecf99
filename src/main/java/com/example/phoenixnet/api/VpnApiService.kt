/*
 * Builds a Retrofit client for a single endpoint that posts a ValidationRequest as JSON and
 * returns the HTTP response with a parsed ValidationResponse; create() wires together Gson
 * conversion, 15-second timeouts and full body logging.
 */
package com.example.phoenixnet.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

interface VpnApiService {
    /**
     * The leading slash resolves this path against the host root, so any path in the base URL is
     * dropped; because the result is wrapped in Response, non-2xx codes do not throw and the
     * caller must check them.
     */
    @POST("/api/validate-hardware")
    suspend fun validateHardware(@Body request: ValidationRequest): Response<ValidationResponse>

    companion object {
        private const val BASE_URL = "https://vpn.example"

        fun create(): VpnApiService {
            val logging = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BODY
            }

            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .build()

            return Retrofit.Builder()
                .baseUrl(System.getProperty("phoenixnet.api.url", BASE_URL))
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(VpnApiService::class.java)
        }
    }
}
