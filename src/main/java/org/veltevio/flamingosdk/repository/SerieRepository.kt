/*
 * Reads serie groups, series and episodes from the ObjectBox store. Group listing mirrors the
 * movie side: a synthetic group with id 0 goes first, and getSeriesByGroup maps id 0 to the
 * current profile's favorites, while any other id returns the series of that group.
 */
package org.veltevio.flamingosdk.repository

import org.veltevio.flamingosdk.FlamingoSDK
import org.veltevio.flamingosdk.db.ObjectBox
import org.veltevio.flamingosdk.models.ProfileFavoriteSeries_
import org.veltevio.flamingosdk.models.Serie
import org.veltevio.flamingosdk.models.SerieEpisode
import org.veltevio.flamingosdk.models.SerieEpisode_
import org.veltevio.flamingosdk.models.SerieGroup
import org.veltevio.flamingosdk.models.SerieGroup_
import org.veltevio.flamingosdk.models.Serie_

class SerieRepository {
    fun getEpisodesAll(): MutableList<SerieEpisode> {
        return ObjectBox.serieEpisode.query().build().find()
    }

    fun getEpisode(id: Long): SerieEpisode? {
        return ObjectBox.serieEpisode.query(SerieEpisode_.id.equal(id)).build().findFirst()
    }

    fun getGroups(): MutableList<SerieGroup> {
        return ObjectBox.serieGroups.query().order(SerieGroup_.sid)
        .build().find().filter {
            if(FlamingoSDK.settings.liveTv.showAdults) it.series.isNotEmpty()
            else{
                // Below certification 18, adult groups are removed unless showAdults is on; empty
                // groups are removed in every case.
                if(FlamingoSDK.currentProfile!!.certification < 18) !it.adult and it.series.isNotEmpty()
                else it.series.isNotEmpty()
            }
        }.toMutableList().apply {
            add(0, SerieGroup(0, 0, "Favoritos"))
        }
    }

    fun getGroup(id: Long): SerieGroup? {
        return ObjectBox.serieGroups.get(id)
    }

    fun getSeries(): MutableList<Serie> {
        return ObjectBox.series.query().build().find()
    }

    fun getSeriesByGroup(id: Long): MutableList<Serie> {
        return if(id == 0L){
            // Favorites come newest first, and links with no target or with id 0 are skipped.
            ObjectBox.profileFavoriteSeries.query(ProfileFavoriteSeries_.profileId.equal(FlamingoSDK.currentProfile!!.id))
                .orderDesc(ProfileFavoriteSeries_.createdAt)
                .build().find().mapNotNull { it.serie.target }.filter { it.id != 0L }.toMutableList()
        } else{
            ObjectBox.series.query(Serie_.groupId.equal(id))
                .order(Serie_.sid)
                .build().find()
        }
    }

    /**
     * Unlike getSeriesByGroup, this has no ordering and no favorites case, so id 0 matches series
     * whose groupId is 0.
     */
    fun getSerieByGroupID(id: Long): MutableList<Serie> {
        return ObjectBox.series.query(Serie_.groupId.equal(id)).build().find()
    }

    fun getSerie(id: Long): Serie? {
        return ObjectBox.series.query(Serie_.id.equal(id)).build().findFirst()
    }

    fun getAllEpisodes(id: Long): List<SerieEpisode> {
        val serie = ObjectBox.series.get(id)
        // All episodes of every season, ordered across the whole serie
        return serie.seasons.map { it.episodes }.flatten()
            .sortedWith(compareBy({it.seasonId}, {it.episodeNumber}))
    }

}
