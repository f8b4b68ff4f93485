/*
 * Stores live channel groups and channels through CacheWorkerBasic, then reads them back through
 * FlamingoSDK.liveTV. The checks cover group visibility and order, channel lists by group,
 * favourites and qualities. Visibility depends on the certification of currentProfile and on
 * settings.liveTv.showAdults. A last case replaces the EPG through CacheWorker and reads it back
 * through liveEpg.
 */
package org.veltevio.flamingosdk

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.veltevio.StoreTest
import org.veltevio.flamingosdk.db.ObjectBox
import org.veltevio.flamingosdk.models.LiveTvGroup
import org.veltevio.flamingosdk.models.Profile
import org.veltevio.flamingosdk.models.ProfileFavoriteChannels
import org.veltevio.flamingosdk.workers.CacheWorker
import org.veltevio.flamingosdk.workers.CacheWorkerBasic
import org.veltevio.proto.cache.v1.EpgProgram
import org.veltevio.proto.cache.v1.EpgPrograms
import org.veltevio.proto.cache.v1.GetLivesRes
import org.veltevio.proto.cache.v1.Live
import org.veltevio.proto.cache.v1.LiveEPG
import org.veltevio.proto.cache.v1.LiveQuality
import org.veltevio.proto.cache.v1.LiveTVList
import org.veltevio.proto.cache.v1.Status
import org.veltevio.timestamp

class LiveTvTest : StoreTest() {
    private fun quality(id: Long, sid: Int) =
        LiveQuality.newBuilder().setId(id).setSid(sid).setQuality("HD$sid").setUrl("http://cdn/$id").setStatus(Status.STATUS_ACTIVE)

    private suspend fun storeChannels() {
        // LiveTvGroup takes id, sid, name and adult here; group 3 gets no channels below.
        ObjectBox.liveTvGroups.put(listOf(LiveTvGroup(1, 2, "Notícias"), LiveTvGroup(2, 1, "Adulto", true), LiveTvGroup(3, 3, "Vazio")))
        val worker = CacheWorkerBasic(ObjectBox)
        // Channels 11 and 12 go into group 1, and channel 11 has two qualities.
        worker.processLiveTV(
            LiveTVList.newBuilder().setId(1)
                .addLives(Live.newBuilder().setId(11).setSid(2).setName("Canal 11").setEpgId("c11").addQualities(quality(111, 2)).addQualities(quality(112, 1)))
                .addLives(Live.newBuilder().setId(12).setSid(1).setName("Canal 12"))
                .build(),
            ObjectBox.liveTvGroups[1]
        )
        // This form links channels by category id: channel 21 joins adult group 2, and channel 22
        // names category 9, which is not stored.
        worker.processLiveTV(listOf(
            GetLivesRes.LiveTV.newBuilder().setId(21).setSid(1).setName("Canal 21").setCategoryId(2).build(),
            GetLivesRes.LiveTV.newBuilder().setId(22).setSid(2).setName("Canal 22").setCategoryId(9).build()
        ))
    }

    @Test
    fun liveGroupsPutFavouritesFirstAndFollowTheAdultRule() = runBlocking {
        storeChannels()
        val live = FlamingoSDK.liveTV

        // With adults hidden and no current profile the list is empty
        assertEquals(emptyList<Long>(), live.getLiveTvGroups().map { it.id })
        FlamingoSDK.currentProfile = Profile(5, "", 12)
        // Id 0 is the favourites group, listed first. With certification 12 adult group 2 is
        // hidden, and empty group 3 is not listed.
        assertEquals(listOf(0L, 1L), live.getLiveTvGroups().map { it.id })
        FlamingoSDK.currentProfile = Profile(5, "", 18)
        // With certification 18 adult group 2 also shows, listed before group 1.
        assertEquals(listOf(0L, 2L, 1L), live.getLiveTvGroups().map { it.id })
        FlamingoSDK.currentProfile = null
        FlamingoSDK.settings.liveTv.showAdults = true
        assertEquals(listOf(0L, 2L, 1L), live.getLiveTvGroups().map { it.id })
        // Channel 21 inherits adult from group 2, and channel 22 falls into group 0.
        assertEquals(true, ObjectBox.liveTv[21].adult)
        assertEquals(0L, ObjectBox.liveTv[22].group.targetId)
    }

    @Test
    fun channelsAreReadBackByGroupFavouritesAndQuality() = runBlocking {
        storeChannels()
        FlamingoSDK.currentProfile = Profile(5, "", 18)
        // The favourite for channel 99 points at no stored channel, so only 21 and 12 come back in
        // group 0.
        ObjectBox.profileFavoriteChannels.put(listOf(
            ProfileFavoriteChannels(0, 10).apply { liveTv.targetId = 12; profile.targetId = 5 },
            ProfileFavoriteChannels(0, 20).apply { liveTv.targetId = 21; profile.targetId = 5 },
            ProfileFavoriteChannels(0, 30).apply { liveTv.targetId = 99; profile.targetId = 5 }
        ))
        val live = FlamingoSDK.liveTV

        assertEquals(listOf(21L, 12L), live.getLiveTvChannelsByGroup(0).map { it.id })
        assertEquals(listOf(12L, 11L), live.getLiveTvChannelsByGroup(1).map { it.id })
        // Channel 22, which has no stored group, is left out of getAllChannels but counted by
        // getLiveChannels.
        assertEquals(listOf(21L, 11L, 12L), live.getAllChannels().map { it.id })
        assertEquals(4, live.getLiveChannels().size)
        assertEquals("Canal 11", live.getLiveTV(11)!!.name)
        assertEquals(listOf(112L, 111L), live.getLiveTvQuality().map { it.id })
        assertEquals(11L, live.getLiveTvQuality(111)!!.liveTv.targetId)
        assertEquals("Adulto", live.getLiveTvGroup(2)!!.name)
    }

    private fun program(id: Long, start: Long) = EpgProgram.newBuilder().setId(id).setName("Programa $id").setHour("20:00")
        .setStartTime(timestamp(start)).setEndTime(timestamp(start + 3600)).build()

    @Test
    fun epgIsReplacedAndReadBackByChannel() = runBlocking {
        val worker = CacheWorker(ObjectBox)
        // The second call replaces the whole EPG, so channel old and its program 1 are gone.
        worker.processCacheLiveEpg(LiveEPG.newBuilder().putEpg("old", EpgPrograms.newBuilder().addProgram(program(1, 0)).build()).build())
        worker.processCacheLiveEpg(LiveEPG.newBuilder()
            .putEpg("c11", EpgPrograms.newBuilder().addProgram(program(2, 1_700_000_000)).addProgram(program(3, 1_700_003_600)).build())
            .putEpg("c12", EpgPrograms.newBuilder().addProgram(program(4, 1_700_000_000)).build())
            .build())

        val epg = FlamingoSDK.liveEpg.getLiveEpg()

        assertEquals(setOf("c11", "c12"), epg.keys)
        assertEquals(listOf(2L, 3L), epg["c11"]!!.map { it.id })
        // The end time is the start plus 3600 seconds: 1_700_000_000 + 3600.
        assertEquals(1_700_003_600L, FlamingoSDK.liveEpg.getProgram(2)!!.endTime)
        assertNull(FlamingoSDK.liveEpg.getProgram(1))
    }
}
