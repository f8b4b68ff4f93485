package org.veltevio.android.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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

        val apk =
            withContext(Dispatchers.IO) { File(System.getProperty("java.io.tmpdir"), "update_${asset.version}.apk") }

        withContext(Dispatchers.IO)
        {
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
