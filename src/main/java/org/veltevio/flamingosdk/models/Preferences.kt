/*
 * Holds one process-wide live TV settings object, which can be replaced whole.
 */
package org.veltevio.flamingosdk.models

/** The SDK's settings that the repositories read. */
object Preferences {
    class LiveTvSettings(var showAdults: Boolean = false)

    var liveTv = LiveTvSettings()
}
