// Stand-in for the speed-test server SpeedTestActivity measures against (the tree names none; its base
// URL is the native pref `speedtest_server_url`, SpeedTestActivity.KEY_SERVER_URL). A plain HTTP server on
// the loopback: `GET /download?bytes=N` sends N bytes (incompressible, streamed), `POST /upload` reads the
// whole body and answers the number of bytes it took. Point the app at it by storing [url] under that pref
// (Dart `setNativePref`). Run alone: `main` starts it (port from the first argument, else a free one) and
// prints the URL.
package com.veltelix.iam_ok

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Random
import java.util.concurrent.Executors

class SpeedTestServerStub {
    private var server: HttpServer? = null
    private val block = ByteArray(64 * 1024).also { Random().nextBytes(it) }

    /** Base URL of the running server (the value of the `speedtest_server_url` pref). */
    val url: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(port: Int = 0): SpeedTestServerStub {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/download") { ex -> download(ex) }
        s.createContext("/upload") { ex -> upload(ex) }
        s.executor = Executors.newCachedThreadPool()
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun download(ex: HttpExchange) {
        ex.requestBody.use { it.readBytes() }
        val bytes = (ex.requestURI.rawQuery ?: "").split("&")
            .firstOrNull { it.startsWith("bytes=") }?.substringAfter("=")?.toLongOrNull()
        if (ex.requestMethod != "GET" || bytes == null || bytes < 0) {
            ex.sendResponseHeaders(400, -1)
            ex.close()
            return
        }
        ex.responseHeaders.add("Content-Type", "application/octet-stream")
        ex.responseHeaders.add("Cache-Control", "no-store")
        ex.sendResponseHeaders(200, if (bytes == 0L) -1 else bytes)
        try {
            ex.responseBody.use { out ->
                var left = bytes
                while (left > 0) {
                    val n = minOf(left, block.size.toLong()).toInt()
                    out.write(block, 0, n)
                    left -= n
                }
            }
        } catch (_: java.io.IOException) {
            // The client stops reading when its time limit is up.
        }
    }

    private fun upload(ex: HttpExchange) {
        if (ex.requestMethod != "POST") {
            ex.sendResponseHeaders(405, -1)
            ex.close()
            return
        }
        var received = 0L
        val buf = ByteArray(64 * 1024)
        ex.requestBody.use { input ->
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                received += n
            }
        }
        val reply = "{\"received\":$received}".toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, reply.size.toLong())
        ex.responseBody.use { it.write(reply) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = SpeedTestServerStub().start(args.firstOrNull()?.toIntOrNull() ?: 0)
            println(stub.url)
        }
    }
}
