/*
 * A Retrofit interface with one call, GET json on the base URL, whose JSON Gson maps onto
 * GeoIpResponse; create builds it over an OkHttp client with 15-second connect and read timeouts.
 */
package com.example.phoenixnet.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

/**
 * Looks up the public IP that the request leaves from, and where it is.
 */
interface GeoIpService {
    @GET("json")
    suspend fun getIpInfo(): Response<GeoIpResponse>

    companion object {
        private const val BASE_URL = "https://geoip.example/"

        fun create(): GeoIpService {
            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()

            // The system property phoenixnet.geoip.url, when set, replaces BASE_URL; Retrofit
            // needs the base to end in a slash, so json resolves to the base plus json.
            return Retrofit.Builder()
                .baseUrl(System.getProperty("phoenixnet.geoip.url", BASE_URL))
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(GeoIpService::class.java)
        }
    }
}

/**
 * query is the IP itself. A field the service does not know stays null.
 */
data class GeoIpResponse(
    val query: String?,
    val country: String?,
    val countryCode: String?,
    val city: String?
)
