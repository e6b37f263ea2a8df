/*
 * Builds the Retrofit client for the tracking URL of the current environment, on an OkHttp client
 * with a disk cache, an event listener, the shared and debug interceptors, logging and Brotli
 * decoding. reset swaps in a fresh Retrofit on the same cache.
 */
package io.fenteno.network

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import java.io.File
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.brotli.BrotliInterceptor
import retrofit2.Retrofit

class AnalyticsService(
    private val networkInterceptor: NetworkInterceptor,
    private val analyticsInterceptor: AnalyticsInterceptor
) {

    /**
     * One cache for every client that this service builds, so a reset opens no second cache on the
     * same directory; it must stay declared before retrofit.
     */
    private val cache = Cache(File(PLYManager.context.cacheDir, "fenteno_analytics_cache"), 52428800L)

    /**
     * Replaced on reset, so code still holding an earlier instance keeps the old client and base
     * URL.
     */
    internal var retrofit: Retrofit = buildRetrofit()

    private fun buildRetrofit() = Retrofit.Builder()
        .client(provideOkHttpClient())
        .baseUrl(Fenteno.environment.trackingUrl)
        .addConverterFactory(
            PLYJsonProvider.json.asConverterFactory(
                "application/json".toMediaType()
            )
        )
        .build()

    /**
     * Network interceptors run in the order they are added: networkInterceptor, then
     * analyticsInterceptor, then DebugInterceptor.
     */
    private fun provideOkHttpClient() = OkHttpClient.Builder()
        .cache(cache)
        .eventListener(PLYHttpEventListener())
        .addNetworkInterceptor(networkInterceptor)
        .addNetworkInterceptor(analyticsInterceptor)
        .apply {
            addNetworkInterceptor(DebugInterceptor())
            addInterceptor(DebugInterceptor().httpLoggingInterceptor())
            // Application interceptors run in the order added, so responses pass through Brotli
            // before the logging interceptor.
            addInterceptor(Interceptor { chain -> BrotliInterceptor.intercept(chain) })
        }
        .build()

    /**
     * Reads Fenteno.environment again, so a changed environment's trackingUrl takes effect here.
     */
    fun reset() {
        retrofit = buildRetrofit()
    }
}
