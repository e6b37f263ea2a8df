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
     * One cache for every client that this service builds, so a reset opens no second cache on the
     * same directory; limit is 20971520 bytes (20 MiB). It must stay declared before retrofit.
     */
    private val cache = Cache(File(PLYManager.context.cacheDir, "fenteno_http_cache"), 20971520L)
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
