/*
 * Stand-in for the SDK's backend, which can't be had here: an okhttp MockWebServer bound to 127.0.0.1 that answers
 * each GET with the data file of its path under stubs/data/backend (404 without one) and keeps what is posted.
 */
package io.fenteno.stubs

import io.fenteno.ext.PLYAPIEnvironment
import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StubBackend : Closeable {
    private val server = MockWebServer()

    /** Each request's path (without the service's prefix) and body, POSTs only. */
    val posted: MutableList<Pair<String, String>> = CopyOnWriteArrayList()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath.substringAfter('/').substringAfter('/')
                if (request.method == "POST") {
                    posted.add(path to request.body.readUtf8())
                    return MockResponse().setResponseCode(200)
                }
                val data = StubBackend::class.java.classLoader!!.getResource("backend/$path.json")
                    ?: return MockResponse().setResponseCode(404)
                return MockResponse().setHeader("Content-Type", "application/json").setBody(data.readText())
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** Points the SDK at this server: its paywall service under /paywall/, its tracking service under /tracking/. */
    val environment: PLYAPIEnvironment
        get() = PLYAPIEnvironment(server.url("/paywall/").toString(), server.url("/tracking/").toString())

    fun posted(path: String): List<String> = posted.filter { it.first == path }.map { it.second }

    override fun close() = server.shutdown()
}
