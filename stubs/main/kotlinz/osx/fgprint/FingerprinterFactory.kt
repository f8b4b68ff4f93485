// Stand-in for the device-fingerprint library kotlinz.osx.fgprint, which can't be had here:
// only the members that FlamingoSDK calls.
package kotlinz.osx.fgprint

import android.content.Context

object FingerprinterFactory {
    fun s(context: Context): Fingerprinter = Fingerprinter(context.applicationContext)
}
