package com.example.chatapp.network

import com.example.chatapp.R
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit 客户端
 * The base URL is the one server setting (R.string.server_url), read once the app context is known
 * (SessionManager.init); setting [baseUrl] rebuilds the client. WebSocketManager connects to the same
 * address.
 */
object ApiClient {

    var baseUrl: String = ""
        get() {
            if (field.isEmpty()) field = SessionManager.appContext?.getString(R.string.server_url) ?: ""
            return field
        }
        set(value) {
            field = value
            service = null
        }

    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(AuthInterceptor)
        .build()

    private var service: ApiService? = null

    val apiService: ApiService
        @Synchronized get() = service ?: Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
            .also { service = it }
}
