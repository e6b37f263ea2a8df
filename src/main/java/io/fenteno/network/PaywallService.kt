package io.fenteno.network

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.brotli.BrotliInterceptor
import retrofit2.Retrofit

class PaywallService(
    private val networkInterceptor: NetworkInterceptor,
    private val analyticsInterceptor: AnalyticsInterceptor
) {

    /**
     * Assigned while building the client, which runs from the retrofit initializer just below; it
     * must stay declared before retrofit.
     */
    private lateinit var cache: Cache
    var retrofit: Retrofit = buildRetrofit()

    private fun buildRetrofit() = Retrofit.Builder()
            .client(provideOkHttpClient())
            .baseUrl(Fenteno.environment.paywallUrl)
            .addConverterFactory(
                    PLYJsonProvider.json.asConverterFactory(
                            "application/json".toMediaType()
                    )
            )
            .build()

    private fun provideOkHttpClient() = OkHttpClient.Builder().run {
        // The Cache object is created with the first client and kept by the ones that a reset
        // builds, so one directory has one cache; limit is 20971520 bytes (20 MiB).
        if (!this@PaywallService::cache.isInitialized) {
            this@PaywallService.cache = Cache(File(PLYManager.context.cacheDir, "fenteno_http_cache"), 20971520L)
        }
        cache(this@PaywallService.cache)
        eventListener(PLYHttpEventListener())
        addNetworkInterceptor(networkInterceptor)
        addNetworkInterceptor(analyticsInterceptor)
        // Reads waiting over ten seconds fail the request.
        readTimeout(10L, TimeUnit.SECONDS)
        addNetworkInterceptor(DebugInterceptor())
        addInterceptor(DebugInterceptor().httpLoggingInterceptor())
        addInterceptor(Interceptor { chain -> BrotliInterceptor.intercept(chain) })
        return@run build()
    }

    /**
     * Rebuilds the client on the same cache, picking up the current environment's paywall URL.
     */
    fun reset() {
        retrofit = buildRetrofit()
    }
}
