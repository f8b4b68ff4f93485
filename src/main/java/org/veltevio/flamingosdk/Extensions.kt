/*
 * Provides an extension that logs the receiver string at error level under the FlamingoSDK tag,
 * and a blocking TCP reachability check.
 */
package org.veltevio.flamingosdk

import android.util.Log
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

fun String.e() {
    Log.e("FlamingoSDK", this)
}

/** Whether a TCP connection to host:port opens within timeout milliseconds. */
fun checkServerAvailableBlock(host: String, port: Int, timeout: Int): Boolean {
    return try {
        // use closes the socket whether or not connect succeeds.
        Socket().use { it.connect(InetSocketAddress(host, port), timeout) }
        true
    } catch (e: IOException) {
        false
    }
}
