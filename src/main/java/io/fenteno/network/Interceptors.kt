package io.fenteno.network

import io.fenteno.ext.Fenteno
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import java.io.IOException
import java.util.Locale
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/** Authenticates each request with the app's api key and names the user. */
class NetworkInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // With no api key set the header is sent empty, not left out.
        val request = chain.request().newBuilder()
            .header("X-API-KEY", Fenteno.apiKey.orEmpty())
            .header("X-USER-ID", PLYManager.userId)
            .header("X-ANONYMOUS", Fenteno.isAnonymous().toString())
            .build()
        return chain.proceed(request)
    }
}

/** Tells the backend which SDK, app technology and language the request comes from. */
class AnalyticsInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // X-SDK-BRIDGE-VERSION is added only when a bridge version is set.
        val request = chain.request().newBuilder()
            .header("X-SDK-VERSION", Fenteno.sdkVersion)
            .header("X-APP-TECHNOLOGY", Fenteno.appTechnology.name)
            .header("Accept-Language", Fenteno.language.toLanguageTag().ifEmpty { Locale.ENGLISH.language })
            .apply { Fenteno.sdkBridgeVersion?.let { header("X-SDK-BRIDGE-VERSION", it) } }
            .build()
        return chain.proceed(request)
    }
}

/** Logs each call that fails. */
class PLYHttpEventListener : EventListener() {
    /**
     * Only logs; the failure still reaches whoever made the call.
     */
    override fun callFailed(call: Call, ioe: IOException) {
        PLYLogger.d("Request ${call.request().url} failed: ${ioe.message}")
    }
}

/** Logs each network exchange at debug level; [httpLoggingInterceptor] logs the bodies too. */
class DebugInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        // Logged after the response arrives, so a call that throws is not logged here.
        PLYLogger.d("${request.method} ${request.url} -> ${response.code}")
        return response
    }

    fun httpLoggingInterceptor() = HttpLoggingInterceptor { PLYLogger.d(it) }.apply {
        // Bodies hold user ids and purchase tokens, so they are logged only at DEBUG level.
        level = if (Fenteno.logLevel == LogLevel.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
    }
}
