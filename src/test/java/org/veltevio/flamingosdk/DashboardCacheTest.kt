/*
 * Feeds CacheWorker and CacheWorkerBasic with hand-built protobuf responses. The results are read
 * back through FlamingoSDK.dashboard, liveTV, liveEpg, movies and series, or straight from the
 * ObjectBox boxes. The cases cover dashboard line numbering, the Continue Watching line built from
 * profile history, merging basic and minimal payloads into rows already stored, and recording
 * favourites and histories once for the current profile. Tests that read profile-dependent data
 * set currentProfile first.
 */
package org.veltevio.flamingosdk

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.veltevio.StoreTest
import org.veltevio.flamingosdk.db.ObjectBox
import org.veltevio.flamingosdk.models.Movie
import org.veltevio.flamingosdk.models.MovieGroup
import org.veltevio.flamingosdk.models.Profile
import org.veltevio.flamingosdk.models.ProfileWatchedMovies
import org.veltevio.flamingosdk.models.ProfileWatchedSeries
import org.veltevio.flamingosdk.models.Serie
import org.veltevio.flamingosdk.models.SerieGroup
import org.veltevio.flamingosdk.workers.CacheWorker
import org.veltevio.flamingosdk.workers.CacheWorkerBasic
import org.veltevio.proto.account.v1.ProfileFavoritesResponse
import org.veltevio.proto.account.v1.ProfileHistoryResponse
import org.veltevio.proto.account.v1.VodType
import org.veltevio.proto.cache.v1.ContentType
import org.veltevio.proto.cache.v1.Dashboard
import org.veltevio.proto.cache.v1.DashboardContent
import org.veltevio.proto.cache.v1.DashboardLine
import org.veltevio.proto.cache.v1.DashboardVod
import org.veltevio.proto.cache.v1.EpgProgram
import org.veltevio.proto.cache.v1.EpgPrograms
import org.veltevio.proto.cache.v1.GetCacheBasicRes
import org.veltevio.proto.cache.v1.GetCacheMinimalRes
import org.veltevio.proto.cache.v1.Live
import org.veltevio.proto.cache.v1.LiveCategories
import org.veltevio.proto.cache.v1.LiveEPG
import org.veltevio.proto.cache.v1.LiveQuality
import org.veltevio.proto.cache.v1.LiveTVList
import org.veltevio.proto.cache.v1.MovieCategories
import org.veltevio.proto.cache.v1.MovieItem
import org.veltevio.proto.cache.v1.MovieList
import org.veltevio.proto.cache.v1.SeriesCategories
import org.veltevio.proto.cache.v1.SeriesCategoryList
import org.veltevio.proto.cache.v1.SeriesEpisode
import org.veltevio.proto.cache.v1.SeriesItem
import org.veltevio.proto.cache.v1.SeriesSeason
import org.veltevio.timestamp

class DashboardCacheTest : StoreTest() {
    /**
     * Builds a dashboard item that carries either a movie or a series VOD with two genres, so the
     * stored genres string can be checked.
     */
    private fun content(id: Long, movie: Boolean) = DashboardContent.newBuilder().setId(id).apply {
        val vod = DashboardVod.newBuilder().setTitle("Título $id").addGenres("Ação").addGenres("Drama").build()
        if (movie) setMovie(vod) else setSeries(vod)
    }

    @Test
    fun dashboardLinesAndRowsAreStoredUnderSidPlusOne() = runBlocking {
        CacheWorker(ObjectBox).processCacheDashboard(Dashboard.newBuilder()
            .addRows(DashboardLine.newBuilder().setSid(1).setTitle("Séries").setType(ContentType.CONTENT_TYPE_SERIES).addContent(content(20, false)))
            .addRows(DashboardLine.newBuilder().setSid(0).setTitle("Filmes").addContent(content(10, true)).addContent(content(11, true))
                .addContent(DashboardContent.newBuilder().setId(12)))
            .build())
        val dashboard = FlamingoSDK.dashboard

        // Lines come back by id, not in the order the rows were sent.
        assertEquals(listOf(1L to "Filmes", 2L to "Séries"), dashboard.getDashboardLines().map { it.id to it.title })
        assertEquals(listOf(10L, 11L), dashboard.getDashboardLine(1).map { it.id })
        // Type 1 marks a series row and 0 a movie row, as the Continue Watching expectations below
        // also show.
        assertEquals(1, dashboard.getDashboardRow(20)!!.type)
        // Genres are stored joined with a comma and a space.
        assertEquals("Ação, Drama", dashboard.getDashboardRow(10)!!.genres)
    }

    @Test
    fun continueWatchingIsBuiltFromHistoryWithinItsLimits() {
        FlamingoSDK.currentProfile = Profile(5, "", 18)
        ObjectBox.movies.put((1L..17L).map { Movie(id = it, title = "Filme $it", adult = it == 17L) })
        ObjectBox.series.put((1L..15L).map { Serie(id = it, title = "Série $it") })
        // 16 movies in progress, one adult, one finished (97) and one not started (0)
        ObjectBox.profileWatchedMovies.put((1L..17L).map {
            ProfileWatchedMovies(0, false, 0, if (it == 1L) 97 else if (it == 2L) 0 else 50, 1000 + it).apply { movie.targetId = it; profile.targetId = 5 }
        } + ProfileWatchedMovies(0, true, 0, 50, 5000).apply { movie.targetId = 3; profile.targetId = 5 })
        ObjectBox.profileWatchedSeries.put((1L..15L).map {
            ProfileWatchedSeries(0, false, 0, 1, 2000 + it).apply { serie.targetId = it; profile.targetId = 5 }
        })
        val dashboard = FlamingoSDK.dashboard
        assertTrue(dashboard.getDashboardLines().isEmpty())

        val rows = dashboard.getDashboardLine(0)

        assertEquals(20, rows.size)
        // The 20 expected rows are all 15 series, from 15 down to 1, followed by only five movies,
        // 16 down to 12. Movie 17 is adult, movie 1 is at 97 and movie 2 is at 0, and the
        // remaining in-progress movies are cut after these five.
        assertEquals((15L downTo 1L).map { 1 to it } + (16L downTo 12L).map { 0 to it }, rows.map { it.type to it.id })
        assertEquals(0L to "Continuar Assistindo", dashboard.getDashboardLines().first().let { it.id to it.title })
    }

    @Test
    fun basicCacheMergesIntoStoredRows() = runBlocking {
        // Group 1 is adult, so movies merged into it take adult = true.
        ObjectBox.movieGroups.put(MovieGroup(1, 1, "Adulto", true))
        ObjectBox.serieGroups.put(SerieGroup(1, 1, "Drama"))
        // The basic payload does not carry sid, backdrop or sources, so they are set here to check
        // that they survive the merge.
        ObjectBox.movies.put(Movie(id = 10, sid = 7, title = "Velho", backdrop = "/b.jpg", sources = mutableListOf("http://cdn/10")))

        CacheWorkerBasic(ObjectBox).processCacheBasic(GetCacheBasicRes.newBuilder()
            .addMovies(GetCacheBasicRes.MoviesBasic.newBuilder().setId(10).setCategoryId(1).setTitle("Novo"))
            .addMovies(GetCacheBasicRes.MoviesBasic.newBuilder().setId(11).setCategoryId(9).setTitle("Outro"))
            .addSeries(GetCacheBasicRes.SeriesBasic.newBuilder().setId(20).setCategoryId(1).setTitle("Série"))
            .build())

        // The title comes from the payload, while backdrop, sid and sources keep their stored
        // values.
        val merged = ObjectBox.movies[10]
        assertEquals(listOf("Novo", "/b.jpg", "7"), listOf(merged.title, merged.backdrop, merged.sid.toString()))
        assertEquals(listOf("http://cdn/10"), merged.sources)
        assertTrue(merged.adult)
        // Category 9 has no stored group, so movie 11 stays non-adult.
        assertEquals(false, ObjectBox.movies[11].adult)
        // Series 20 is linked to series group 1 through its category id.
        assertEquals(1L, ObjectBox.series[20].group.targetId)
    }

    @Test
    fun minimalCacheStoresLiveMoviesAndSeriesWithTheEpg() = runBlocking {
        // Stored beforehand to check that a minimal payload keeps an existing series title while
        // still taking its new sid.
        ObjectBox.series.put(Serie(id = 30, title = "Guardada"))
        val res = GetCacheMinimalRes.newBuilder()
            .setLivetvPackage(GetCacheMinimalRes.LiveTv.newBuilder()
                .setCategories(LiveCategories.newBuilder().addLiveCategories(LiveCategories.LiveCategory.newBuilder().setId(1).setName("Notícias")))
                .addLists(LiveTVList.newBuilder().setId(1).addLives(Live.newBuilder().setId(11).setName("Canal")
                    .addQualities(LiveQuality.newBuilder().setId(111).setSid(1).setQuality("HD"))))
                .setEpgs(LiveEPG.newBuilder().putEpg("c11", EpgPrograms.newBuilder().addProgram(EpgProgram.newBuilder().setId(5)
                    .setStartTime(timestamp(1_700_000_000))).build())))
            .setMoviesPackage(GetCacheMinimalRes.Movies.newBuilder()
                .setCategories(MovieCategories.newBuilder().addCategories(MovieCategories.MovieCategory.newBuilder().setId(2).setName("Ação")))
                .addLists(MovieList.newBuilder().setCategoryId(2).addList(MovieItem.newBuilder().setId(21).addSource("a").addSource("b"))))
            .setSeriesPackage(GetCacheMinimalRes.Series.newBuilder()
                .setCategories(SeriesCategories.newBuilder().addCategories(SeriesCategories.SeriesCategory.newBuilder().setId(3).setName("Drama")))
                .addLists(SeriesCategoryList.newBuilder().setCategoryId(3)
                    .addList(SeriesItem.newBuilder().setId(30).setSid(4).setTitle("Nova"))
                    .addList(SeriesItem.newBuilder().setId(31).setTitle("Série").addSeasons(SeriesSeason.newBuilder().setId(311).setSeasonNumber(1)
                        .addEpisodes(SeriesEpisode.newBuilder().setId(3111).setEpisodeNumber(1))))))
            .build()

        CacheWorker(ObjectBox).processCacheMinimal(res)

        assertEquals("HD", FlamingoSDK.liveTV.getLiveTvQuality(111)!!.quality)
        assertEquals(listOf(11L), FlamingoSDK.liveTV.getLiveTvChannelsByGroup(1).map { it.id })
        assertEquals(listOf(5L), FlamingoSDK.liveEpg.getLiveEpg()["c11"]!!.map { it.id })
        assertEquals(listOf("a", "b"), FlamingoSDK.movies.getMovieCategory(2).single().sources)
        // The stored title Guardada wins over Nova, while sid 4 comes from the payload.
        assertEquals("Guardada" to 4, ObjectBox.series[30].let { it.title to it.sid })
        // The episode has no title set, and its title is expected as season number x episode
        // number, so season 1 episode 1 reads 1x1.
        assertEquals(listOf("1x1"), FlamingoSDK.series.getAllEpisodes(31).map { it.title })
    }

    @Test
    fun favouritesAndHistoriesAreAddedOnceForTheCurrentProfile() {
        FlamingoSDK.currentProfile = Profile(5, "", 18)
        ObjectBox.movies.put(Movie(id = 10, title = "Filme", adult = true))
        // Vod d has no type set, so proto3 reads it as the enum's zero value. The single-row
        // checks below show it lands in neither the movie nor the series favourites.
        val favorites = ProfileFavoritesResponse.GetFavorites.newBuilder().setFavorites(ProfileFavoritesResponse.Favorites.newBuilder()
            .putChannels("a", ProfileFavoritesResponse.FavoriteChannel.newBuilder().setChannelId(11).setCreatedAt(timestamp(100)).build())
            .putVods("b", ProfileFavoritesResponse.FavoriteVod.newBuilder().setVodId(10).setVodType(VodType.MOVIES).build())
            .putVods("c", ProfileFavoritesResponse.FavoriteVod.newBuilder().setVodId(20).setVodType(VodType.SERIES).build())
            .putVods("d", ProfileFavoritesResponse.FavoriteVod.newBuilder().setVodId(30).build()))
            .build()
        // A lambda, so the same history can be sent with two different progress values.
        val history = { progress: Int -> ProfileHistoryResponse.GetHistories.newBuilder().setHistories(ProfileHistoryResponse.Histories.newBuilder()
            .putVods("a", ProfileHistoryResponse.HistoryVod.newBuilder().setVodId(10).setVodType(VodType.MOVIES).setProgress(progress).build())
            .putVods("b", ProfileHistoryResponse.HistoryVod.newBuilder().setVodId(201).setParentId(20).setVodType(VodType.SERIES).setProgress(progress).build()))
            .build() }
        val worker = CacheWorker(ObjectBox)

        // Each payload is sent twice, and the single-row checks below show that the repeats add no
        // rows.
        worker.processFavorites(favorites)
        worker.processFavorites(favorites)
        worker.processHistories(history(40))
        // The second history, at progress 80, does not overwrite the first: the stored progress
        // stays 40.
        worker.processHistories(history(80))

        assertEquals(11L, ObjectBox.profileFavoriteChannels.all.single().liveTv.targetId)
        assertEquals(5L to 10L, ObjectBox.profileFavoriteMovies.all.single().let { it.profile.targetId to it.movie.targetId })
        assertEquals(20L, ObjectBox.profileFavoriteSeries.all.single().serie.targetId)
        val movie = ObjectBox.profileWatchedMovies.all.single()
        // The adult flag is copied from stored movie 10, and the row belongs to profile 5, taken
        // from currentProfile.
        assertEquals(Triple(40, true, 5L), Triple(movie.progress, movie.adult, movie.profile.targetId))
        val episode = ObjectBox.profileWatchedSeries.all.single()
        // A series history entry stores its parent id as the series and its vod id as the episode.
        assertEquals(Triple(40, 20L, 201L), Triple(episode.progress, episode.serie.targetId, episode.episode.targetId))
    }
}
