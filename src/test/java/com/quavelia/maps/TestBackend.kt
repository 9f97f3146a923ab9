/*
 * Makes sure the Python backend script listens on the port from quavelia.base before tests use it,
 * starting it only when nothing answers there and stopping it when the JVM exits.
 */
package com.quavelia.maps

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

/** Starts the backend stand-in (stubs/backend.py) once per test run, at the address in `quavelia.base`. */
object TestBackend {
    val base: String = System.getProperty("quavelia.base") ?: "http://127.0.0.1:18765"
    const val USER = "driver"
    const val PASSWORD = "haul-2026"

    /**
     * A TCP connect with a 200 ms timeout; any failure counts as not up.
     */
    private fun up(port: Int) = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) } }.isSuccess

    @Synchronized
    fun start() {
        val port = URI(base).port
        // A server already listening, from an earlier test or started outside, is reused.
        if (up(port)) return
        // Standard output is discarded and errors go to target/backend.log.
        val proc = ProcessBuilder("python3", "stubs/backend.py", port.toString())
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(File("target/backend.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
        // Up to 100 checks, 100 ms apart, before giving up with an error.
        repeat(100) { if (up(port)) return; Thread.sleep(100) }
        error("backend stand-in did not start on port $port")
    }
}
