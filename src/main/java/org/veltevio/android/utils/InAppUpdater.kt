/*
 * Drives a self-update: it fetches release metadata through AwsS3, downloads the APK with the same
 * DoH-backed client, and launches the system installer. downloadApk first deletes any .apk files
 * in the cache directory. It then streams the body into update_<version>.apk under the JVM temp
 * directory, reporting progress as it goes. installApk takes a URI for a file and rewraps its path
 * through FileProvider, so the installer receives a content URI with read permission.
 */
package org.veltevio.android.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

object InAppUpdater {

    suspend fun getReleaseUpdate(): AwsS3.Release = AwsS3.getLatestRelease()

    suspend fun downloadApk(
        context: Context,
        asset: AwsS3.Release,
        onProgress: (downloaded: Long, total: Long, progress: Double) -> Unit
    ): File {
        // Limpar arquivos APK antigos
        context.cacheDir.listFiles()
            ?.filter { it.extension == "apk" }
            ?.forEach { it.delete() }

        val apk = File(System.getProperty("java.io.tmpdir"), "update_${asset.version}.apk")

        withContext(Dispatchers.IO)
        {
            val request = Request.Builder().url(asset.url).build()
            AwsS3.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Falha ao baixar o APK: código ${response.code}")
                val body = response.body ?: throw IOException("Body da resposta é nulo")
                val total = body.contentLength()
                var downloaded = 0L
                val buffer = ByteArray(8192)
                body.byteStream().use { input ->
                    apk.outputStream().use { output ->
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            // Called on the IO thread for every chunk. Progress is a percentage,
                            // for example 4096 of 8192 bytes gives 50.0, and it stays 0.0 when the
                            // length is unknown (-1).
                            onProgress(downloaded, total, if (total > 0) downloaded * 100.0 / total else 0.0)
                        }
                    }
                }
            }
            // Passing false for ownerOnly makes the file readable by all users, not just the
            // owner.
            apk.setReadable(true, false)
        }

        return apk
    }

    fun installApk(context: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
            data = FileProvider.getUriForFile(context, "com.ninety.flmgo.android.provider", File(uri.path!!))
        }
        context.startActivity(intent)
    }
}
