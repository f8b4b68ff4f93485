// Stand-in for the device-fingerprint library kotlinz.osx.fgprint, which can't be had here:
// computes a fingerprint from the device's properties and hands it to the callback.
package kotlinz.osx.fgprint

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

class Fingerprinter(private val context: Context) {
    enum class Version { V_5 }

    @SuppressLint("HardwareIds")
    fun c(version: Version, listener: (String) -> Unit) {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val properties = listOf(
            version.name, Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE, Build.PRODUCT,
            Build.HARDWARE, Build.FINGERPRINT, Build.VERSION.SDK_INT.toString(), androidId
        )
        val digest = MessageDigest.getInstance("SHA-256").digest(properties.joinToString("|").toByteArray())
        listener(digest.joinToString("") { "%02x".format(it) })
    }
}
