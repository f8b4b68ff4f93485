/*
 * Declares the stored live TV model. Groups own channels, and each channel can have quality
 * variants with their own URL. Program guide entries tie to channels only through the epgId
 * string, and broadcasters are stored on their own.
 */
package org.veltevio.flamingosdk.models

import io.objectbox.BoxStore
import io.objectbox.annotation.Backlink
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.relation.ToMany
import io.objectbox.relation.ToOne

@Entity
data class LiveTvGroup(
    @Id(assignable = true) var id: Long = 0,
    var sid: Int = 0,
    var name: String = "",
    var adult: Boolean? = false
) {
    /**
     * The backlink lists every LiveTv whose group relation targets this group; it has no stored
     * column of its own.
     */
    @Backlink(to = "group")
    var channels: ToMany<LiveTv> = ToMany(this, LiveTvGroup_.channels)

    @JvmField @Transient @Suppress("PropertyName")
    var __boxStore: BoxStore? = null
}

@Entity
data class LiveTv(
    @Id(assignable = true) var id: Long = 0,
    var sid: Int = 0,
    var number: Int = 0,
    var name: String = "",
    var epgId: String = "",
    var logo: String = "",
    var status: Int = 0,
    var adult: Boolean = false
) {
    /**
     * Each channel belongs to at most one group, and the group's channels list is built from this
     * link.
     */
    var group: ToOne<LiveTvGroup> = ToOne(this, LiveTv_.group)

    @JvmField @Transient @Suppress("PropertyName")
    var __boxStore: BoxStore? = null
}

@Entity
data class LiveTvQuality(
    @Id(assignable = true) var id: Long = 0,
    var quality: String = "",
    var sid: Int = 0,
    var url: String = "",
    var selected: Boolean = false,
    var status: Int = 0
) {
    /**
     * Each quality row points to one channel, and a channel can have several rows.
     */
    var liveTv: ToOne<LiveTv> = ToOne(this, LiveTvQuality_.liveTv)

    @JvmField @Transient @Suppress("PropertyName")
    var __boxStore: BoxStore? = null
}

@Entity
data class LiveTvEpg(
    @Id(assignable = true) var id: Long = 0,
    var epgId: String = "",
    var name: String = "",
    var hour: String = "",
    var date: String = "",
    var startTime: Long = 0,
    var endTime: Long = 0,
    var url: String = ""
)

@Entity
data class Broadcaster(
    @Id(assignable = true) var id: Long = 0,
    var name: String = ""
)
