/*
 * Converts backend cache and profile messages into ObjectBox entities and writes them through the
 * boxes held by DB. The bulk paths (EPG, dashboard, and the minimal cache of live TV, movies and
 * series) first build full entity lists in memory, then write them in one runInTx on
 * Dispatchers.IO. Group rows are stored before their lists, because the list loops read each group
 * back for its adult flag and link. The profile and detail paths first query for an existing row
 * by its link ids and reuse that row's id, so put updates it instead of adding a second row.
 * Relations are set through targetId, so a row can point at an id whose target is stored by
 * another method.
 */
package org.veltevio.flamingosdk.workers

import android.util.Log

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.veltevio.flamingosdk.FlamingoSDK
import org.veltevio.flamingosdk.db.ObjectBox
import org.veltevio.flamingosdk.models.DashboardLine
import org.veltevio.flamingosdk.models.DashboardRow
import org.veltevio.flamingosdk.models.LiveTv
import org.veltevio.flamingosdk.models.LiveTvEpg
import org.veltevio.flamingosdk.models.LiveTvGroup
import org.veltevio.flamingosdk.models.LiveTvQuality
import org.veltevio.flamingosdk.models.Movie
import org.veltevio.flamingosdk.models.MovieCast
import org.veltevio.flamingosdk.models.MovieCast_
import org.veltevio.flamingosdk.models.MovieGroup
import org.veltevio.flamingosdk.models.MovieRecomendation
import org.veltevio.flamingosdk.models.MovieRecomendation_
import org.veltevio.flamingosdk.models.ProfileFavoriteChannels
import org.veltevio.flamingosdk.models.ProfileFavoriteChannels_
import org.veltevio.flamingosdk.models.ProfileFavoriteMovies
import org.veltevio.flamingosdk.models.ProfileFavoriteMovies_
import org.veltevio.flamingosdk.models.ProfileFavoriteSeries
import org.veltevio.flamingosdk.models.ProfileFavoriteSeries_
import org.veltevio.flamingosdk.models.ProfileWatchedMovies
import org.veltevio.flamingosdk.models.ProfileWatchedMovies_
import org.veltevio.flamingosdk.models.ProfileWatchedSeries
import org.veltevio.flamingosdk.models.ProfileWatchedSeries_
import org.veltevio.flamingosdk.models.Serie
import org.veltevio.flamingosdk.models.SerieCast
import org.veltevio.flamingosdk.models.SerieCast_
import org.veltevio.flamingosdk.models.SerieEpisode
import org.veltevio.flamingosdk.models.SerieGroup
import org.veltevio.flamingosdk.models.SerieRecomendation
import org.veltevio.flamingosdk.models.SerieRecomendation_
import org.veltevio.flamingosdk.models.SerieSeason
import org.veltevio.flamingosdk.models.VodPerson
import org.veltevio.flamingosdk.utils.RealDate
import org.veltevio.proto.account.v1.ProfileFavoritesResponse
import org.veltevio.proto.account.v1.ProfileHistoryResponse
import org.veltevio.proto.account.v1.VodType
import org.veltevio.proto.cache.v1.Dashboard
import org.veltevio.proto.cache.v1.GetCacheMinimalRes
import org.veltevio.proto.cache.v1.LiveEPG
import org.veltevio.proto.cache.v1.MovieDetail
import org.veltevio.proto.cache.v1.SeriesDetail

/**
 * Keeps no state besides DB, and almost all storage goes through its boxes. The detail methods
 * also write people through ObjectBox.vodPerson.
 */
class CacheWorker (val DB: ObjectBox) {

    /**
     * Replaces the whole stored guide with the programs in epg. All old rows are removed, then one
     * row per program is built, and all new rows are put in a single transaction, all inside
     * Dispatchers.IO.
     */
    suspend fun processCacheLiveEpg(epg: LiveEPG){
        return withContext(Dispatchers.IO) {
            val allLiveTvEpg = mutableListOf<LiveTvEpg>()

            // removeAll commits on its own, before the transaction below. If building or putting
            // fails, the box stays empty rather than keeping the old guide.
            DB.liveTvEpg.removeAll()

            // The map key is stored as the second LiveTvEpg field on every program of that entry.
            epg.epgMap.map { epgList ->
                epgList.value.programList.map { item ->
                    val cal = Calendar.getInstance(TimeZone.getTimeZone(""))
                    // Protobuf timestamps carry seconds, but Calendar takes milliseconds; for
                    // example, 90 seconds becomes 90000 ms.
                    cal.timeInMillis = item.startTime.seconds * 1000
                    // The string keeps only the day, as day-month-year. The exact start and end
                    // stay as raw seconds in the later fields.
                    val timeFmt = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(cal.time)

                    allLiveTvEpg.add(
                            LiveTvEpg(
                                    item.id,
                                    epgList.key,
                                    item.name,
                                    item.hour,
                                    timeFmt,
                                    item.startTime.seconds,
                                    item.endTime.seconds,
                                    item.url
                            )
                    )
                }
            }

            // Single transaction, so either all new programs are stored or none are.
            DB.boxStore.runInTx {
                DB.liveTvEpg.put(allLiveTvEpg)
            }
        }
    }

    /**
     * Maps each dashboard row to a DashboardLine and each of its content items to a DashboardRow.
     * Both lists are built on the caller's dispatcher and written together on Dispatchers.IO.
     */
    suspend fun processCacheDashboard(dashboard: Dashboard){
        val dashboardRow = mutableListOf<DashboardRow>()
        val dashboardCategories = mutableListOf<DashboardLine>()

        // A line's id is its sid plus one (sid 0 gives id 1), which keeps it non-zero, since
        // ObjectBox treats id 0 as a new object. Every content row of the category links to that
        // same id.
        dashboard.rowsList.map { category ->
            dashboardCategories.add(
                DashboardLine(
                    category.sid.toLong() + 1,
                    category.sid,
                    category.title,
                    category.type.number
                )
            )

            // Each content item carries either a movie or a series. Both branches fill the same
            // DashboardRow fields and join genres with ", ", so two genres become "Drama, Crime".
            // Items with neither are logged and skipped.
            category.contentList.map { row ->
                if (row.hasMovie()){
                    dashboardRow.add(
                        DashboardRow(
                            row.id,
                            category.type.number,
                                row.movie.title,
                                row.movie.poster,
                                row.movie.backdrop,
                                row.movie.year,
                                row.movie.duration,
                                row.movie.genresList.joinToString(", "),
                                row.movie.tmdbRating,
                                row.movie.overview,
                                row.movie.certification
                        ).apply { line.targetId = category.sid.toLong() + 1 }
                    )
                }else if (row.hasSeries()){
                    dashboardRow.add(
                        DashboardRow(
                            row.id,
                            category.type.number,
                            row.series.title,
                            row.series.poster,
                            row.series.backdrop,
                            row.series.year,
                            row.series.duration,
                            row.series.genresList.joinToString(", "),
                            row.series.tmdbRating,
                            row.series.overview,
                            row.series.certification
                        ).apply { line.targetId = category.sid.toLong() + 1 }
                    )
                }else{
                    Log.e("CacheServiceClient", "Error processing dashboard row")
                }
            }
        }

        // Lines are put before rows inside one transaction, so the rows and the lines they link to
        // are committed together.
        return withContext(Dispatchers.IO) {
            DB.boxStore.runInTx {
                DB.dashboardLine.put(dashboardCategories)

                DB.dashboardRow.put(dashboardRow)
            }
        }
    }

    /**
     * The packages are processed in order: live TV with its EPG, movies, then series. Each commits
     * in its own transaction, so a failure in a later package leaves the earlier ones stored.
     */
    suspend fun processCacheMinimal(res: GetCacheMinimalRes) {
        val livetv = res.livetvPackage
        // processLiveTV stores groups, channels and qualities; the guide from the same package is
        // then replaced by processLiveEpg.
        processLiveTV(livetv)
        processLiveEpg(livetv)

        val movies = res.moviesPackage
        processMovies(movies)

        val series = res.seriesPackage
        processSeries(series)
    }

    /**
     * Same conversion as processCacheLiveEpg, but the guide is read from tv.epgs. Here removeAll
     * and the row building run on the caller's dispatcher, and only the final put moves to
     * Dispatchers.IO.
     */
    private suspend fun processLiveEpg(tv: GetCacheMinimalRes.LiveTv) {
        val allLiveTvEpg = mutableListOf<LiveTvEpg>()
        // The clear commits separately, before any new row is built, so the guide is empty until
        // the transaction below succeeds.
        DB.liveTvEpg.removeAll()
        tv.epgs.epgMap.map { epgList ->
            epgList.value.programList.map { item ->
                val cal = Calendar.getInstance(TimeZone.getTimeZone(""))
                // Seconds to milliseconds, as in processCacheLiveEpg.
                cal.timeInMillis = item.startTime.seconds * 1000
                val timeFmt = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(cal.time)

                allLiveTvEpg.add(
                        LiveTvEpg(
                                item.id,
                                epgList.key,
                                item.name,
                                item.hour,
                                timeFmt,
                                item.startTime.seconds,
                                item.endTime.seconds,
                                item.url
                        )
                )
            }
        }

        return withContext(Dispatchers.IO) {
            DB.boxStore.runInTx {
                DB.liveTvEpg.put(allLiveTvEpg)
            }
        }

    }

    /**
     * Stores live TV groups one put at a time. It then builds every channel and its quality
     * variants and puts both lists in one IO transaction.
     */
    private suspend fun processLiveTV(tv: GetCacheMinimalRes.LiveTv) {
        // A category failure is logged; a list whose group was not stored then fails at the
        // lookup below
        try {
            // Groups are put in ascending sid order, each with its own put. If one put throws, the
            // remaining categories are not stored.
            tv.categories.liveCategoriesList.sortedBy { it.sid }.map{category ->
                DB.liveTvGroups.put(LiveTvGroup(category.id, category.sid, category.name, category.adult))
            }
        } catch (ex: Exception){
            Log.e("CacheWorker", "Error storing live TV categories: ${ex.message}")
        }


        val allLiveTv = mutableListOf<LiveTv>()
        val allLiveTvQualities = mutableListOf<LiveTvQuality>()

        // For each list, the group stored under the list's id is loaded. Its adult flag is copied
        // onto every channel of the list, or false when the flag is null.
        tv.listsList.map{list ->
            val group: LiveTvGroup = DB.liveTvGroups.get(list.id)
            list.livesList.map { item ->
                val liveTv = LiveTv(
                        item.id,
                        item.sid,
                        0,
                        item.name,
                        item.epgId,
                        item.logo,
                        item.status.number,
                        group.adult ?: false
                ).apply {
                    // The group link uses the list id, the same id the group was loaded by.
                    this.group.targetId = list.id
                }

                allLiveTv.add(liveTv)
                // Each quality is linked back to its channel through the channel's id.
                item.qualitiesList.map{quality ->
                    allLiveTvQualities.add(
                            LiveTvQuality(
                                    quality.id,
                                    quality.quality,
                                    quality.sid,
                                    quality.url,
                                    false,
                                    quality.status.number
                            ).apply {
                                this.liveTv.targetId = item.id
                            }
                    )
                }
            }
        }

        // Channels and qualities commit together in one write.
        return withContext(Dispatchers.IO) {
            DB.boxStore.runInTx {
                DB.liveTv.put(allLiveTv)

                DB.liveTvQualities.put(allLiveTvQualities)
            }
        }

    }

    /**
     * Stores movie groups, then builds a Movie for every item with only the list-level fields set;
     * the rest are null or 0. All movies are put in one IO transaction, and a movie with an
     * already stored id is replaced by this sparser object.
     */
    private suspend fun processMovies(movies: GetCacheMinimalRes.Movies) {

        try {
            // Groups are stored sorted and one by one, the same as for live TV.
            movies.categories.categoriesList.sortedBy { it.sid }.map{category ->
                DB.movieGroups.put(MovieGroup(category.id, category.sid, category.name, category.adult))
            }
        } catch (ex: Exception){

        }


        val allMovies = mutableListOf<Movie>()
        // Movies of a list take their adult flag and group link from the group stored under the
        // list's categoryId.
        movies.listsList.map{list ->
            val group: MovieGroup = DB.movieGroups.get(list.categoryId)
            list.listList.map { item ->
                val movie = Movie(
                        item.id,
                        item.sid,
                        null,
                        item.title,
                        null,
                        null,
                        item.poster,
                        item.backdrop,
                        0,
                        0,
                        item.tmdbRating,
                        group.adult,
                        item.added.seconds,
                        item.released.seconds,
                        0,
                        0,
                        0,
                        arrayListOf()
                ).apply {
                    this.group.targetId = list.categoryId
                }

                // Sources are appended in the order received.
                item.sourceList.map{source ->
                    movie.sources.add(source)
                }

                allMovies.add(movie)
            }
        }

        return withContext(Dispatchers.IO) {
            DB.boxStore.runInTx {
                DB.movies.put(allMovies)
            }
        }

    }

    /**
     * Stores series groups, then either updates the stored series for each item or creates a new
     * one. Series, seasons and episodes are put in one IO transaction.
     */
    private suspend fun processSeries(series: GetCacheMinimalRes.Series) {
        try {
            series.categories.categoriesList.sortedBy { it.sid }.map{category ->
                DB.serieGroups.put(SerieGroup(category.id, category.sid, category.name, category.adult))
            }
        } catch (ex: Exception){

        }


        val allSeries = mutableListOf<Serie>()
        val allSeasons = mutableListOf<SerieSeason>()
        val allEpisodes = mutableListOf<SerieEpisode>()

        series.listsList.map{list ->
            val group: SerieGroup = DB.serieGroups.get(list.categoryId)
            list.listList.map { item ->
                val serie : Serie

                // A stored series keeps its title, images, rating and details. Only adult and sid
                // are refreshed from this response.
                val dbSerie = DB.series.get(item.id)
                if (dbSerie != null){
                    dbSerie.adult = group.adult
                    dbSerie.sid = item.sid

                    serie = dbSerie
                }else{
                    serie = Serie(
                            item.id,
                            item.sid,
                            item.title,
                            item.poster,
                            item.backdrop,
                            0,
                            0,
                            null,
                            item.tmdbRating,
                            null,
                            null,
                            null,
                            group.adult
                    )
                }
                // Both stored and new series are relinked to the list's category, so a series that
                // moved to another category follows it.
                serie.apply {
                    this.group.targetId = list.categoryId
                }

                // Seasons and episodes are only created for series not yet stored
                if (dbSerie == null){
                    // Each season keeps its response id and is linked to its series by the item
                    // id.
                    item.seasonsList.map { season ->
                        allSeasons.add(
                                SerieSeason(
                                        season.id,
                                        0,
                                        season.seasonNumber
                                ).apply {
                                    this.serie.targetId = item.id
                                }
                        )

                        // Episodes are titled season x episode, so season 2 episode 5 gives "2x5".
                        // Each is linked to its season by the season id.
                        season.episodesList.map { episode ->
                            allEpisodes.add(
                                    SerieEpisode(
                                            episode.id,
                                            0,
                                            episode.episodeNumber,
                                            "${season.seasonNumber}x${episode.episodeNumber}",
                                            null,
                                            episode.url
                                    ).apply {
                                        this.season.targetId = season.id
                                    }
                            )
                        }
                    }
                }

                allSeries.add(serie)
            }
        }

        // Series are put before seasons and episodes, all in one transaction.
        return withContext(Dispatchers.IO) {
            DB.boxStore.runInTx {
                DB.series.put(allSeries)

                DB.serieSeason.put(allSeasons)

                DB.serieEpisode.put(allEpisodes)
            }
        }

    }

    /**
     * Adds the current profile's channel, movie and series favorites that are not stored yet. It
     * never removes or changes an existing favorite, and it runs on the calling thread.
     */
    fun processFavorites(response: ProfileFavoritesResponse.GetFavorites) {
        try {
            // Only the map values are used. Each is checked against the box by profile id and
            // channel id, so repeated syncs add no duplicates.
            response.favorites.channelsMap.map { (_, value) ->
                val item = DB.profileFavoriteChannels
                    .query(
                        ProfileFavoriteChannels_.profileId.equal(FlamingoSDK.currentProfile!!.id)
                            .and(ProfileFavoriteChannels_.liveTvId.equal(value.channelId))
                    )
                    .build()
                    .findFirst()

                // A new favorite gets id 0, so put inserts it, with its created time in seconds
                // and links to the channel and the current profile.
                if (item == null) {
                    DB.profileFavoriteChannels.put(
                        ProfileFavoriteChannels (0,value.createdAt.seconds).apply {
                            liveTv.targetId = value.channelId
                            profile.targetId = FlamingoSDK.currentProfile?.id!!
                        }
                    )
                }
            }

            // Vod favorites are split by type into movie and series favorites; any other type is
            // ignored.
            response.favorites.vodsMap.map { (_, value) ->
                when (value.vodType) {
                    VodType.MOVIES -> {
                        // Same lookup-then-insert as for channels, keyed on profile id and movie
                        // id.
                        val item = DB.profileFavoriteMovies
                            .query(
                                ProfileFavoriteMovies_.profileId.equal(FlamingoSDK.currentProfile!!.id)
                                    .and(ProfileFavoriteMovies_.movieId.equal(value.vodId))
                            )
                            .build()
                            .findFirst()

                        if (item == null) {
                            DB.profileFavoriteMovies.put(
                                ProfileFavoriteMovies(0, value.createdAt.seconds).apply {
                                    movie.targetId = value.vodId
                                    profile.targetId = FlamingoSDK.currentProfile?.id!!
                                }
                            )
                        }

                    }
                    VodType.SERIES -> {
                        // Keyed on profile id and series id.
                        val item = DB.profileFavoriteSeries
                            .query(
                                ProfileFavoriteSeries_.profileId.equal(FlamingoSDK.currentProfile!!.id)
                                    .and(ProfileFavoriteSeries_.serieId.equal(value.vodId))
                            )
                            .build()
                            .findFirst()

                        if (item == null) {
                            DB.profileFavoriteSeries.put(
                                ProfileFavoriteSeries(0, value.createdAt.seconds).apply {
                                    serie.targetId = value.vodId
                                    profile.targetId = FlamingoSDK.currentProfile?.id!!
                                }
                            )
                        }

                    }
                    else -> {}
                }

            }
        }catch (ex:Exception){
        }

    }

    /**
     * Merges watch history for the current profile. Movie entries are keyed by movie id and series
     * entries by episode id. Each entry has its own try, so a failing entry is logged and the rest
     * still run.
     */
    fun processHistories(response: ProfileHistoryResponse.GetHistories) {
        response.histories.vodsMap.map { (_, value) ->
            when (value.vodType) {
                VodType.MOVIES -> {
                    try {
                        // The existing row for this movie and profile is reused if found.
                        var history = DB.profileWatchedMovies
                            .query(
                                ProfileWatchedMovies_.movieId.equal(value.vodId)
                                    .and(
                                        ProfileWatchedMovies_.profileId.equal(
                                            FlamingoSDK.currentProfile!!.id
                                        )
                                    )
                            )
                            .build()
                            .findFirst()

                        // If the movie is cached, it supplies the adult flag for a new history
                        // row; an uncached movie gives false.
                        val currentMovie = DB.movies.get(value.vodId)

                        if (history == null) {
                            // A new row gets id 0, so put inserts it. It takes watch time,
                            // progress and the updated time in seconds from the response.
                            history = ProfileWatchedMovies(
                                0,
                                if (currentMovie != null) currentMovie.adult else false,
                                value.watchTime,
                                value.progress,
                                value.updatedAt.seconds
                            )
                        }

                        // Links are set on both new and reused rows before the put.
                        history.apply {
                            profile.targetId = FlamingoSDK.currentProfile?.id!!
                            movie.targetId = value.vodId
                        }

                        DB.profileWatchedMovies.put(history)

                    }catch (ex:java.lang.Exception){
                        Log.e("CacheWorker", "Error processing movie history ${ex.message} ")
                    }

                }
                VodType.SERIES -> {
                    try {
                        // Series history is looked up by episode id (vodId), not series id; the
                        // series itself comes from parentId.
                        var history = DB.profileWatchedSeries
                                .query(
                                        ProfileWatchedSeries_.episodeId.equal(value.vodId)
                                                .and(
                                                        ProfileWatchedSeries_.profileId.equal(
                                                                FlamingoSDK.currentProfile!!.id
                                                        )
                                                )
                                )
                                .build()
                                .findFirst()
                        // parentId names the series, which supplies the adult flag and the series
                        // link.
                        val currentSerie = DB.series.get(value.parentId)

                        if (history == null) {
                            history = ProfileWatchedSeries(
                                    0,
                                    if (currentSerie != null) currentSerie.adult else false,
                                    value.watchTime,
                                    value.progress,
                                    value.updatedAt.seconds
                            )
                        }

                        // A series row links to the profile, the series (parentId) and the episode
                        // (vodId).
                        history.apply {
                            profile.targetId = FlamingoSDK.currentProfile?.id!!
                            serie.targetId = value.parentId
                            episode.targetId = value.vodId
                        }

                        DB.profileWatchedSeries.put(history)
                    }catch (ex:java.lang.Exception){
                        Log.e("CacheWorker", "Error processing serie history ${ex.message}")
                    }

                }
                else -> Unit
            }

        }

        val dashboard = FlamingoSDK.dashboard.getDashboardContinueWatch(true)
        if (dashboard.size > 0){
            dashboard.map { dashboardRow ->
                CoroutineScope(Dispatchers.IO).launch {
                }
            }
        }

    }

    /**
     * Merges a movie detail response into the stored movie, or into a new one. It then upserts
     * recommendations and cast and returns the movie as read back from the box. It runs on the
     * calling thread, and each put commits on its own.
     */
    fun processMovieDetail(response: MovieDetail): Movie? {

        val item = DB.movies.get(response.id)

        response.let { movie ->
            val itemSave = (item ?: Movie())

            // Every detail field is overwritten from the response. Fields this method does not
            // assign keep their stored values when the movie already exists.
            itemSave.id = movie.id
            itemSave.genres = movie.genresList.joinToString(", ")
            itemSave.title = movie.title
            itemSave.overview = movie.overview
            itemSave.certification = movie.certification
            itemSave.poster = movie.poster
            itemSave.backdrop = movie.backdrop
            itemSave.year = movie.year
            itemSave.duration = movie.duration
            itemSave.tmdbRating = movie.tmdbRating
            // Sources are replaced, not appended: the list is reset and filled with each source's
            // url.
            itemSave.sources = mutableListOf()
            movie.sourcesList.map {
                itemSave.sources.add(it.url)
            }
            // updatedAt comes from RealDate().time() on every call, whether the movie is new or
            // not.
            itemSave.updatedAt = RealDate().time()
            // The group link is kept from the stored movie. A movie first seen here gets target id
            // 0, which means no group.
            itemSave.group.targetId = item?.group?.targetId ?: 0

            DB.movies.put(itemSave)

            // Each recommendation reuses the id of an existing row for the same movie and
            // recommended movie, so put replaces it instead of adding a duplicate. New pairs get
            // id 0 and are inserted.
            movie.recommendationsList.map { related ->
                val movieRelated = DB.movieRecomendations
                    .query(
                        MovieRecomendation_.movieId.equal(movie.id)
                            .and(MovieRecomendation_.recomendId.equal(related.id))
                    )
                    .build()
                    .findFirst()

                val relatedMovie = MovieRecomendation().apply {
                    this.id = movieRelated?.id ?: 0
                    this.movie.targetId = movie.id
                    this.recomend.targetId = related.id
                }
                DB.movieRecomendations.put(relatedMovie)
            }

            movie.castList.map { cast ->
                val vodPerson = DB.movieCasts
                    .query(
                        MovieCast_.movieId.equal(movie.id)
                            .and(MovieCast_.personId.equal(cast.id))
                    )
                    .build()
                    .findFirst()

                // On every call, a person is put with the cast id, name and profile image; every
                // other field is null, false or zero.
                ObjectBox.vodPerson.put(
                    VodPerson(
                        cast.id,
                        cast.name,
                        false,
                        null,
                        null,
                        null,
                        0,
                        null,
                        null,
                        null,
                        null,
                        0F,
                        cast.profile
                    )
                )


                // The cast row keeps an existing row's id for this movie and person, so the
                // character is updated in place. Otherwise id 0 inserts a new row.
                val relatedCast = MovieCast(vodPerson?.id ?: 0, cast.character).apply {
                    this.person.targetId = cast.id
                    this.movie.targetId = movie.id
                }
                DB.movieCasts.put(relatedCast)
            }
        }

        // Reading back after the puts returns the stored state, including the links set above.
        return DB.movies.get(response.id)
    }

    /**
     * Works like processMovieDetail but for series. It merges the detail into the stored or a new
     * series, writes every season and episode it carries, then upserts recommendations and cast.
     * Each put commits on its own, and the series is returned as read back.
     */
    fun processSerieDetail(response: SeriesDetail): Serie? {
        val item = DB.series.get(response.id)

        response.let { serie ->

            val itemSave = (item ?: Serie())

            itemSave.id = serie.id
            itemSave.title = serie.title
            itemSave.poster = serie.poster
            itemSave.backdrop = serie.backdrop
            itemSave.year = serie.year
            itemSave.duration = serie.duration
            itemSave.genres = serie.genresList.joinToString(", ")
            itemSave.tmdbRating = serie.tmdbRating
            itemSave.overview = serie.overview
            itemSave.certification = serie.certification
            itemSave.status = serie.status
            // Existing series get updatedAt and new ones get createdAt, both from
            // RealDate().time(). This check reads the box again and gives the same answer as item
            // being non-null.
            if (DB.series.get(serie.id) != null) {
                itemSave.updatedAt = RealDate().time()
            } else {
                itemSave.createdAt = RealDate().time()
            }
            // The group is kept from the stored series, or 0 for a new one, the same as for
            // movies.
            itemSave.group.targetId = if (item != null) item.group.targetId else 0

            DB.series.put(itemSave)

            // Unlike processSeries, every season and episode in the detail is written here,
            // whether or not the series was stored before. Each uses its response id and its own
            // put.
            serie.seasonsList.map { season ->

                val serieSeason = SerieSeason(season.id, 0, season.seasonNumber, season.title).apply {
                    this.serie.targetId = serie.id
                }

                DB.serieSeason.put(serieSeason)

                // The title joins the season x episode label with the episode title, so season 1
                // episode 3 titled Pilot gives "1x3 - Pilot". An overview of six characters or
                // fewer is stored as an empty string.
                season.episodesList.map { episode ->
                    val serieEpisode = SerieEpisode(
                        episode.id,
                        0,
                        episode.episodeNumber,
                        "${season.seasonNumber}x${episode.episodeNumber} - ${episode.title ?: ""}",
                        if ((episode.overview?.length ?: 0) > 6) episode.overview else "",
                        episode.url,
                        episode.still,
                        episode.duration,
                        episode.airDate.seconds
                    ).apply {
                        this.season.targetId = season.id
                    }

                    DB.serieEpisode.put(serieEpisode)

                }
            }

            // Each recommendation is keyed by the (series, recommended series) pair, so processing
            // it again replaces that row.
            serie.recommendationsList.map{ recommendation ->
                val stored = DB.serieRecomendations
                    .query(
                        SerieRecomendation_.serieId.equal(serie.id)
                            .and(SerieRecomendation_.recomendId.equal(recommendation.id))
                    )
                    .build()
                    .findFirst()

                DB.serieRecomendations.put(
                    SerieRecomendation(
                        recommendation.id,
                        0,
                        recommendation.title,
                        recommendation.poster,
                        recommendation.tmdbRating
                    ).apply{
                        this.id = stored?.id ?: 0
                        this.serie.targetId = serie.id
                    }
                )
            }

            // Cast follows the same pattern as processMovieDetail. The person is put from the cast
            // entry, then the row for this series and person reuses its id, so the character is
            // updated in place.
            serie.castsList.map { cast ->
                val actor = DB.serieCasts
                    .query(
                        SerieCast_.serieId.equal(serie.id)
                            .and(SerieCast_.personId.equal(cast.id))
                    )
                    .build()
                    .findFirst()

                ObjectBox.vodPerson.put(
                    VodPerson(
                        cast.id,
                        cast.name,
                        false,
                        null,
                        null,
                        null,
                        0,
                        null,
                        null,
                        null,
                        null,
                        0F,
                        cast.profile
                    )
                )

                DB.serieCasts.put(
                    SerieCast(
                        actor?.id ?: 0,
                        cast.character
                    ).apply {
                        this.person.targetId = cast.id
                        this.serie.targetId = serie.id
                    }
                )
            }
        }

        // Reads back the stored series after all puts.
        return DB.series.get(response.id)
    }

}
