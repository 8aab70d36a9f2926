package com.solderel.tv.data

import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections

/**
 * Runs the IPTV panel stand-in (stubs/Panel.java, data in stubs/panel) on a free loopback port and
 * keeps its request log ("GET /path?query -> 200") in [requests].
 */
class PanelStandIn : Closeable {
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/Panel.java", "$port")
        .redirectErrorStream(true).start()
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    init {
        val out = process.inputStream.bufferedReader()
        Thread { out.lineSequence().forEach { requests += it } }.apply { isDaemon = true }.start()
        val deadline = System.currentTimeMillis() + 30_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "panel stand-in did not start" }
            Thread.sleep(100)
        }
    }

    override fun close() = process.destroy()
}
