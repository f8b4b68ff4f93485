/*
 * Turns cache protobuf responses into ObjectBox entities (movies, series with seasons and
 * episodes, live channels with qualities) and writes them in batches. For most entries the stored
 * row is first looked up by id and updated in place, or a new entity is built if none exists.
 * Fields and relation targets are then copied over, and the entities are collected into lists.
 * Each list is put in one transaction. The basic methods map on the caller's dispatcher and switch
 * to the IO dispatcher only for the write, while the other methods run entirely on the IO
 * dispatcher.
 */
package org.veltevio.flamingosdk.workers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.veltevio.flamingosdk.db.ObjectBox
import org.veltevio.flamingosdk.models.LiveTv
import org.veltevio.flamingosdk.models.LiveTvGroup
import org.veltevio.flamingosdk.models.LiveTvQuality
import org.veltevio.flamingosdk.models.Movie
import org.veltevio.flamingosdk.models.MovieGroup
import org.veltevio.flamingosdk.models.Serie
import org.veltevio.flamingosdk.models.SerieEpisode
import org.veltevio.flamingosdk.models.SerieSeason
import org.veltevio.flamingosdk.models.Serie_
import org.veltevio.proto.cache.v1.GetCacheBasicRes
import org.veltevio.proto.cache.v1.GetLivesRes
import org.veltevio.proto.cache.v1.LiveTVList
import org.veltevio.proto.cache.v1.MovieList
import org.veltevio.proto.cache.v1.SeriesCategoryList

class CacheWorkerBasic(val DB: ObjectBox) {

    /**
     * Takes the group from the category id; when no group is stored, adult falls back to false and
     * the relation target is set to null.
     */
    private fun mapMovieToModel(m: GetCacheBasicRes.MoviesBasic): Movie {
        val group = DB.movieGroups[m.categoryId]
        // A missing movie row ends the method early with a new entity, so the update block below
        // only runs for rows that already exist.
        val dbMovie = DB.movies[m.id] ?: return Movie(
            id = m.id,
            title = m.title,
            poster = m.poster,
            tmdbRating = m.tmdbRating,
            adult = group?.adult ?: false
        ).apply {
            this.group.target = group
        }

        // Only the title, poster, rating, adult flag and group are overwritten, so a stored movie
        // keeps its sid, backdrop, sources and dates from any earlier full import.
        dbMovie.apply {
            title = m.title
            poster = m.poster
            tmdbRating = m.tmdbRating
            adult = group?.adult ?: false
            this.group.target = group
        }
        return dbMovie
    }

    /**
     * Works like mapMovieToModel but reads serieGroups and series, and keeps any stored sid and
     * backdrop.
     */
    private fun mapSerieToModel(s: GetCacheBasicRes.SeriesBasic): Serie {
        val group = DB.serieGroups[s.categoryId]
        val dbSerie = DB.series[s.id ] ?: return Serie(
            id = s.id,
            title = s.title,
            poster = s.poster,
            tmdbRating = s.tmdbRating,
            adult = group?.adult ?: false
        ).apply {
            this.group.target = group
        }

        dbSerie.apply {
            title = s.title
            poster = s.poster
            tmdbRating = s.tmdbRating
            adult = group?.adult ?: false
            this.group.target = group
        }
        return dbSerie
    }

    /**
     * If mapping throws, the loop stops and the error is printed, but the movies mapped before the
     * failure are still written.
     */
    private suspend fun processBasicMovies(movies: List<GetCacheBasicRes.MoviesBasic>) {
        val batchMovies = ArrayList<Movie>()
        try {
            movies.forEach {
                val dbMovie = mapMovieToModel(it)
                batchMovies.add(dbMovie)
            }
        } catch (e: Exception) {
            println("Error processing Movies: ${e.message}")
        }

        // The movies are put in a single transaction, and an empty batch still opens one and logs
        // zero.
        withContext(Dispatchers.IO) {
            DB.boxStore.runInTx {
                DB.movies.put(batchMovies)
                println("UPSERT ${batchMovies.size} movies")
            }
        }
    }

    private suspend fun processBasicSeries(series: List<GetCacheBasicRes.SeriesBasic>) {
        val batchSeries = ArrayList<Serie>()
        try {
            series.forEach {
                val dbSerie = mapSerieToModel(it)
                batchSeries.add(dbSerie)
            }
        } catch (e: Exception) {
            println("Error processing Series: ${e.message}")
        }
        withContext(Dispatchers.IO) {
            DB.boxStore.runInTx {
                DB.series.put(batchSeries)
                println("UPSERT ${batchSeries.size} series")
            }
        }
    }

    /**
     * Movies and series are written in separate transactions, one after the other, so a failure
     * while writing series leaves the movies already stored.
     */
    suspend fun processCacheBasic(res:GetCacheBasicRes){
        processBasicMovies(res.moviesList)
        processBasicSeries(res.seriesList)
    }

    /**
     * Channels and qualities are always built fresh, without reading stored rows, so putting them
     * replaces every stored field of a row with the same id.
     */
    suspend fun processLiveTV(liveTvList: LiveTVList, group:LiveTvGroup) = withContext(Dispatchers.IO){
        val liveTVs = arrayListOf<LiveTv>()
        val qualities = arrayListOf<LiveTvQuality>()

        liveTvList.livesList.forEach { live ->
            val dbLive = LiveTv(
                id= live.id,
                sid= live.sid,
                name= live.name,
                epgId= live.epgId,
                logo= live.logo,
                status= live.status.number,
                adult =  group.adult ?: false
            )
            // Only the relation id is set here; the group object itself is not attached.
            dbLive.group.targetId = group.id

            live.qualitiesList.forEach { quality ->
                val dbQuality = LiveTvQuality(
                    id= quality.id,
                    sid= quality.sid,
                    quality= quality.quality,
                    url= quality.url,
                    status= quality.status.number
                )
                // The quality points to its channel by the channel's proto id, which is also the
                // id given to the LiveTv entity.
                dbQuality.liveTv.targetId = live.id
                qualities.add(dbQuality)
            }
            liveTVs.add(dbLive)
        }

        // Channels and their qualities commit together, so neither is left written without the
        // other.
        DB.boxStore.runInTx {
            DB.liveTv.put(liveTVs)
            println("UPSERT ${liveTVs.size} liveTv")
            DB.liveTvQualities.put(qualities)
            println("UPSERT ${qualities.size} liveTvQualities")
        }
    }

    /**
     * Full movie import: unlike the basic path, it sets sid, backdrop, sources and the added and
     * released times (the seconds field of each timestamp).
     */
    suspend fun processMovies(movieList: MovieList, group: MovieGroup) = withContext(Dispatchers.IO){
        val movies = arrayListOf<Movie>()
        movieList.listList.forEach { movie ->
            val dbMovie = DB.movies[movie.id] ?: Movie(
                id = movie.id,
                sid = movie.sid,
                title = movie.title,
                poster = movie.poster,
                backdrop = movie.backdrop,
                tmdbRating = movie.tmdbRating,
                sources = movie.sourceList.toMutableList(),
                added = movie.added.seconds,
                released = movie.released.seconds,
                adult = group.adult
            )
            // Also runs on newly built movies, so new and existing rows end up with the same
            // values.
            dbMovie.apply {
                sid = movie.sid
                title = movie.title
                poster = movie.poster
                backdrop = movie.backdrop
                tmdbRating = movie.tmdbRating
                sources = movie.sourceList.toMutableList()
                added = movie.added.seconds
                released = movie.released.seconds
                adult = group.adult
            }
            // The relation uses the list's categoryId, while adult comes from the group parameter.
            dbMovie.group.targetId = movieList.categoryId
            movies.add(dbMovie)
        }

        DB.boxStore.runInTx {
            DB.movies.put(movies)
            println("UPSERT ${movies.size} movies")
        }
    }

    /**
     * Returns every series stored under categoryId after the write, which can include series that
     * are not in this list.
     */
    suspend fun processSeries(seriesList: SeriesCategoryList, categoryId: Long):List<Serie> = withContext(Dispatchers.IO){
        val series = arrayListOf<Serie>()
        val dbSeasons = arrayListOf<SerieSeason>()
        val dbEpisodes = arrayListOf<SerieEpisode>()

        println("Processing ${seriesList.listList.size} series")

        seriesList.listList.forEach { s ->
            val group = DB.serieGroups[categoryId]
            // Rows already stored are reused by id, so fields that are not overwritten below keep
            // their stored values.
            val dbSerie = DB.series[s.id] ?: Serie(
                id = s.id,
                sid = s.sid,
                title = s.title,
                poster = s.poster,
                backdrop = s.backdrop,
                tmdbRating = s.tmdbRating,
                adult =  group.adult
            )

            dbSerie.apply {
                sid = s.sid
                title = s.title
                poster = s.poster
                backdrop = s.backdrop
                tmdbRating = s.tmdbRating
                adult =  group.adult
            }
            println("Processing ${dbSerie.title} => ${s.seasonsList.size} - ${dbSerie.backdrop} ")

            // The series gets categoryId as its group id whatever its previous group was.
            dbSerie.group.targetId = categoryId

            // SAVE SEASONS
            s.seasonsList.forEach { season ->
                val dbSeason = DB.serieSeason[season.id] ?: SerieSeason(
                    id = season.id,
                    seasonNumber = season.seasonNumber
                )
                dbSeason.seasonNumber = season.seasonNumber
                // The season points to its series by the proto id, which matches dbSerie's id.
                dbSeason.serie.targetId = s.id
                dbSeasons.add(dbSeason)

                // ADD EPISODES
                season.episodesList.forEach { episode ->
                    val dbEpisode = DB.serieEpisode[episode.id] ?: SerieEpisode(
                        id = episode.id,
                        episodeNumber = episode.episodeNumber,
                        title = "${season.seasonNumber}x${episode.episodeNumber}",
                        url = episode.url
                    )
                    dbEpisode.episodeNumber = episode.episodeNumber
                    // The title is built from the season and episode numbers, for example season
                    // 2, episode 3 gives "2x3".
                    dbEpisode.title = "${season.seasonNumber}x${episode.episodeNumber}"
                    dbEpisode.url = episode.url
                    // The episode links to the season by the season's proto id, which is also
                    // dbSeason's id.
                    dbEpisode.season.targetId = season.id
                    dbEpisodes.add(dbEpisode)
                }
            }

            series.add(dbSerie)
        }
        // Series, seasons and episodes share one transaction, so a failure leaves none of them
        // partly written. The category's series are read back in the same transaction.
        return@withContext DB.boxStore.callInTx {
            DB.series.put(series); println("UPSERT ${series.size} series")
            DB.serieSeason.put(dbSeasons); println("UPSERT ${dbSeasons.size} seasons")
            DB.serieEpisode.put(dbEpisodes); println("UPSERT ${dbEpisodes.size} episodes")

            // This query runs inside the transaction, so the series just put are among the
            // results; use closes the query after find.
            val qr = ObjectBox.series.query(Serie_.groupId.equal(categoryId)).build()
            qr.use { it.find() }
        }
    }

    /**
     * Unlike the other processLiveTV, each channel carries its own categoryId, and its group is
     * looked up from that id.
     */
    suspend fun processLiveTV(liveTvs: List<GetLivesRes.LiveTV>) = withContext(Dispatchers.IO){
        val liveTVs = arrayListOf<LiveTv>()
        val qualities = arrayListOf<LiveTvQuality>()

        // Channels of the same category share the group lookup
        var group:LiveTvGroup? = null
        // The group is fetched again only when the category changes or the last lookup found
        // nothing. For example, categories 5, 5, 7 need two lookups, 5 and 7.
        liveTvs.forEach { live ->
            if(group == null || group?.id != live.categoryId)
                // A missing group leaves group null, so the next channel tries the lookup again.
                group = ObjectBox.liveTvGroups[live.categoryId]

            val dbLive = LiveTv(
                id= live.id,
                sid= live.sid,
                name= live.name,
                epgId= live.epgId,
                logo= live.logo,
                status= live.status.number,
                adult =  group?.adult ?: false
            )
            // A channel whose category has no group gets target id 0, and its adult flag falls
            // back to false.
            dbLive.group.targetId = group?.id ?: 0

            live.qualitiesList.forEach { quality ->
                val dbQuality = LiveTvQuality(
                    id= quality.id,
                    sid= quality.sid,
                    quality= quality.quality,
                    url= quality.url,
                    status= quality.status.number
                )
                dbQuality.liveTv.targetId = live.id
                qualities.add(dbQuality)
            }
            liveTVs.add(dbLive)
        }

        // Both lists are put in a single transaction, as in the grouped processLiveTV.
        DB.boxStore.runInTx {
            DB.liveTv.put(liveTVs)
            println("UPSERT ${liveTVs.size} liveTv")
            DB.liveTvQualities.put(qualities)
            println("UPSERT ${qualities.size} liveTvQualities")
        }
    }
}
