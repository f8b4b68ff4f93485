/*
 * Builds a DNS resolver that asks a DNS-over-HTTPS endpoint read from a system property, with a
 * fixed fallback.
 */
package org.veltevio.flamingosdk.utils

import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

class HttpUtils {
    companion object {
        /**
         * The DNS-over-HTTPS resolver of the SDK and of AwsS3. The system property flamingo.doh.url
         * points it elsewhere (the stand-in on this machine for tests and the example).
         */
        val dohUrl: String
            get() = System.getProperty("flamingo.doh.url") ?: "https://1.1.1.1/dns-query"
    }

    /**
     * The URL is read when each HttpUtils is constructed, so the property must be set before that;
     * toHttpUrl throws on a malformed value.
     */
    val dns: Dns = DnsOverHttps.Builder()
        .client(OkHttpClient())
        .url(dohUrl.toHttpUrl())
        .build()
}
