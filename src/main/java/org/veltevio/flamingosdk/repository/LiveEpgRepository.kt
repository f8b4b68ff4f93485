/*
 * Reads live TV EPG entries from ObjectBox, either all of them grouped by epgId or a single one by
 * id.
 */
package org.veltevio.flamingosdk.repository

import org.veltevio.flamingosdk.db.ObjectBox
import org.veltevio.flamingosdk.models.LiveTvEpg

class LiveEpgRepository {
    fun getLiveEpg(): Map<String, List<LiveTvEpg>> {
        return ObjectBox.liveTvEpg.query().build().find().groupBy { it.epgId }
    }

    fun getProgram(id: Long): LiveTvEpg? {
        return ObjectBox.liveTvEpg[id]
    }
}
