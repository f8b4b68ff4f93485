/*
 * Fetches release metadata over HTTPS, resolving host names through DNS-over-HTTPS instead of the
 * system resolver. The DoH resolver is built first on its own plain client and then plugged into
 * the shared client, which InAppUpdater also uses for downloads. getLatestRelease runs the
 * blocking call on the IO dispatcher, throws IOException for a non-2xx status or a missing body,
 * and maps the JSON body onto Release with Gson.
 */
package org.veltevio.android.utils

import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.dnsoverhttps.DnsOverHttps
import org.veltevio.flamingosdk.utils.HttpUtils

object AwsS3 {
    // The system properties flamingo.doh.url and flamingo.release.url point these elsewhere
    private val dohUrl = HttpUtils.dohUrl.toHttpUrl()
    /**
     * Read once when the object is initialized, so setting the property afterwards has no effect.
     */
    private val releaseUrl = System.getProperty("flamingo.release.url") ?: "https://updates.example/release.json"

    // DoH usando Cloudflare
    private val dnsOverHttps = DnsOverHttps.Builder()
        .client(OkHttpClient()) // client base para DoH
        .url(dohUrl)
        .build()

    // Configuração do client
    internal val client = OkHttpClient
        .Builder()
        .dns(dnsOverHttps) // custom DNS
        .connectTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    // Gson para conversão de JSON
    private val gson = Gson()

    data class Release(val version: String, val date: String, val url: String)

    // Função suspensa para requisição
    suspend fun getLatestRelease(): Release = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(releaseUrl)
            .build()
        // use closes the response, and with it the body, even when the block throws.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Falha ao fazer requisição: código ${response.code}")
            val body = response.body?.string() ?: throw IOException("Body da resposta é nulo")
            gson.fromJson(body, Release::class.java)
        }
    }
}
