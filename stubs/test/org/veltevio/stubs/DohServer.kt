// Stand-in for the public DNS-over-HTTPS resolver (https://1.1.1.1/dns-query), which can't be reached
// here: answers the GET queries that okhttp's DnsOverHttps sends (RFC 8484) with the IPv4 address of
// each host name it is given; AAAA queries get no records and unknown names NXDOMAIN.
package org.veltevio.stubs

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.util.Base64

class DohServer(val hosts: MutableMap<String, String>, port: Int = URI(System.getProperty("flamingo.doh.url")).port) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        // Only GET queries with a dns parameter are read, and only over plain HTTP; the public
        // resolver also accepts POST bodies and serves HTTPS only.
        createContext("/dns-query") { exchange ->
            val query = exchange.requestURI.rawQuery.split("&").first { it.startsWith("dns=") }.substring(4)
            val answer = answer(Base64.getUrlDecoder().decode(query))
            exchange.responseHeaders.add("Content-Type", "application/dns-message")
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(query: ByteArray): ByteArray {
        val input = ByteBuffer.wrap(query)
        val id = input.short.toInt()
        input.position(12)
        val labels = mutableListOf<String>()
        while (true) {
            val length = input.get().toInt()
            if (length == 0) break
            labels.add(String(ByteArray(length).also { input.get(it) }))
        }
        val type = input.short.toInt()
        val questionEnd = input.position() + 2
        val address = hosts[labels.joinToString(".")]
        val records = if (type == 1 && address != null) listOf(InetAddress.getByName(address).address) else emptyList()

        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            writeShort(id)
            writeShort(if (address == null) 0x8183 else 0x8180) // a response; rcode 3 is NXDOMAIN
            writeShort(1)
            writeShort(records.size)
            writeShort(0)
            writeShort(0)
            write(query, 12, questionEnd - 12)
            records.forEach {
                writeShort(0xC00C) // the name of the question
                writeShort(1)
                writeShort(1)
                // Every record gets a fixed 60-second TTL, unlike the public resolver, which gives
                // each record its own TTL.
                writeInt(60)
                writeShort(it.size)
                write(it)
            }
        }
        return out.toByteArray()
    }
}
