// Stand-in for LinkKit's API server (a server that can't be had here): a small HTTP server on the
// loopback address that takes what LinkKit posts under its base URL and keeps each request's path,
// headers and body. Tests point the link token's apiBaseUrl at baseUrl.
package io.enode.link

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class LinkApiStub : AutoCloseable {
    class Received(val path: String, val headers: Map<String, String>, val body: String)

    private val received = LinkedBlockingQueue<Received>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            val headers = exchange.requestHeaders.mapValues { it.value.joinToString(",") }.mapKeys { it.key.lowercase() }
            val accepted = exchange.requestMethod == "POST" && headers["content-type"] == "application/json"
            if (accepted) received.add(Received(exchange.requestURI.path, headers, body))
            exchange.sendResponseHeaders(if (accepted) 204 else 400, -1)
            exchange.close()
        }
        start()
    }

    val baseUrl = "http://${server.address.address.hostAddress}:${server.address.port}"

    /** The next request that arrives within the time given, or null. */
    fun next(seconds: Long = 5): Received? = received.poll(seconds, TimeUnit.SECONDS)

    override fun close() = server.stop(0)
}
