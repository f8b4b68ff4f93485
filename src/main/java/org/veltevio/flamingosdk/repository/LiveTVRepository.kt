/*
 * Reads live channels, channel groups and quality options from ObjectBox. Group id 0 is a
 * synthetic "Favoritos" group whose channels come from the current profile's favourite links,
 * newest first. Other groups get their channels by groupId, ordered by sid. The group list hides
 * empty groups, and it also hides adult groups when adult display is off and the profile's
 * certification is below 18.
 */
package org.veltevio.flamingosdk.repository

import android.util.Log
import org.veltevio.flamingosdk.FlamingoSDK
import org.veltevio.flamingosdk.db.ObjectBox
import org.veltevio.flamingosdk.models.LiveTv
import org.veltevio.flamingosdk.models.LiveTvGroup
import org.veltevio.flamingosdk.models.LiveTvGroup_
import org.veltevio.flamingosdk.models.LiveTvQuality
import org.veltevio.flamingosdk.models.LiveTvQuality_
import org.veltevio.flamingosdk.models.LiveTv_
import org.veltevio.flamingosdk.models.ProfileFavoriteChannels_

class LiveTVRepository {
    /**
     * Goes through the visible groups, skips group 0 and any group whose channel query through
     * FlamingoSDK.liveTV is empty, and then adds the group's channels relation.
     */
    fun getAllChannels(): List<LiveTv> {
        val allChannels = mutableListOf<LiveTv>()
        getLiveTvGroups().forEach { group ->
            if (FlamingoSDK.liveTV.getLiveTvChannelsByGroup(group.id).isNotEmpty() && group.id != 0L) {
                allChannels.addAll(group.channels)
            }
        }
        return allChannels
    }

    fun getLiveChannels(): List<LiveTv> {
        return ObjectBox.liveTv.query().build().find()
    }

    fun getLiveTV(id: Long): LiveTv? {
        return ObjectBox.liveTv[id]
    }

    fun getLiveTvChannelsByGroup(groupId: Long): List<LiveTv> {
        Log.i("LiveTVRepository", "getLiveTvGroup: $groupId => ${FlamingoSDK.currentProfile}")

        // Group 0 holds the current profile's favourite channels
        return if (groupId == 0L && FlamingoSDK.currentProfile != null) {
            val channels = ObjectBox.profileFavoriteChannels.query(
                ProfileFavoriteChannels_.profileId.equal(FlamingoSDK.currentProfile!!.id)
            ).orderDesc(ProfileFavoriteChannels_.createdAt).build().find().mapNotNull {
                // Favourite links whose channel is missing or has id 0 are dropped.
                if (it.liveTv.target == null || it.liveTv.target.id == 0L) null else {
                    it.liveTv.target
                }
            }

            Log.i("LiveTVRepository", "getLiveTvGroup: ${channels.size}")

            channels
        } else {
            ObjectBox.liveTv.query(
                LiveTv_.groupId.equal(groupId)
            ).order(LiveTv_.sid).build().find()
        }
    }

    fun getLiveTvGroup(id: Long): LiveTvGroup? {
        return ObjectBox.liveTvGroups[id]
    }

    fun getLiveTvGroups(): List<LiveTvGroup> {
        return try {
            val list = ObjectBox.liveTvGroups.query().order(LiveTvGroup_.sid).build().find().filter {
                when {
                    // When showAdults is off and no profile is set, the !! throws, and the catch
                    // below turns that into an empty list.
                    !FlamingoSDK.settings.liveTv.showAdults && FlamingoSDK.currentProfile!!.certification < 18 -> {
                        if (it.channels.isEmpty() || it.adult == true) false else true
                    }
                    else -> {
                        if (it.channels.isEmpty()) false else true
                    }
                }
            }.toMutableList()

            // The favourites group is always put first with id 0, even when the profile has no
            // favourites.
            list.add(0, LiveTvGroup(
                0L,
                name = "Favoritos"
            ))

            list
        } catch (e: Exception) {
            Log.e("LiveTVRepository", "getLiveTvGroups: ${e.message}")
            arrayListOf()
        }
    }

    /**
     * All quality options ordered by sid; the overload below reads one by id.
     */
    fun getLiveTvQuality(): List<LiveTvQuality> {
        return ObjectBox.liveTvQualities.query().order(LiveTvQuality_.sid).build().find()
    }

    fun getLiveTvQuality(id: Long): LiveTvQuality? {
        return ObjectBox.liveTvQualities[id]
    }
}
