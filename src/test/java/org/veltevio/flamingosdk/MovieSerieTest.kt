/*
 * Checks how FlamingoSDK.movies and FlamingoSDK.series read catalogue rows back. The rows are
 * either put straight into ObjectBox boxes or written from protobuf messages by CacheWorkerBasic
 * and CacheWorker. Each test seeds the boxes, then sets FlamingoSDK.currentProfile or
 * FlamingoSDK.settings, then queries, because the expected groups and favourites depend on that
 * profile's id and age. ObjectBox and FlamingoSDK are shared singletons, so within a test the
 * order of seeding, choosing a profile and reading matters.
 */
package org.veltevio.flamingosdk

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.veltevio.StoreTest
import org.veltevio.flamingosdk.db.ObjectBox
import org.veltevio.flamingosdk.models.Movie
import org.veltevio.flamingosdk.models.MovieGroup
import org.veltevio.flamingosdk.models.Profile
import org.veltevio.flamingosdk.models.ProfileFavoriteMovies
import org.veltevio.flamingosdk.models.ProfileFavoriteSeries
import org.veltevio.flamingosdk.models.SerieGroup
import org.veltevio.flamingosdk.workers.CacheWorker
import org.veltevio.flamingosdk.workers.CacheWorkerBasic
import org.veltevio.proto.cache.v1.Cast
import org.veltevio.proto.cache.v1.Recommendation
import org.veltevio.proto.cache.v1.SeriesCategoryList
import org.veltevio.proto.cache.v1.SeriesDetail
import org.veltevio.proto.cache.v1.SeriesDetailEpisode
import org.veltevio.proto.cache.v1.SeriesDetailSeason
import org.veltevio.proto.cache.v1.SeriesEpisode
import org.veltevio.proto.cache.v1.SeriesItem
import org.veltevio.proto.cache.v1.SeriesSeason

class MovieSerieTest : StoreTest() {
    /**
     * Seeds three groups and three movies. Movies 1 and 2 go to group 1 and movie 3 to group 2,
     * the group built with true as its fourth argument. Group 3 gets no movie.
     */
    private fun storeMovies() {
        ObjectBox.movieGroups.put(listOf(MovieGroup(1, 2, "Ação"), MovieGroup(2, 1, "Adulto", true), MovieGroup(3, 3, "Vazio")))
        ObjectBox.movies.put((1L..3L).map { id -> Movie(id = id, title = "Filme $id").apply { group.targetId = if (id == 3L) 2 else 1 } })
    }

    @Test
    fun movieGroupsFollowTheFavouritesAndAdultRules() {
        storeMovies()
        val movies = FlamingoSDK.movies

        FlamingoSDK.currentProfile = Profile(5, "", 12)
        // At age 12 only the Favoritos entry (id 0) and group 1 are expected: group 2 is the
        // flagged one, and group 3 is empty.
        assertEquals(listOf(0L, 1L), movies.getGroups().map { it.id })
        assertEquals("Favoritos", movies.getGroups()[0].name)
        FlamingoSDK.currentProfile = Profile(5, "", 18)
        // At 18 the flagged group appears, ahead of group 1, following their second constructor
        // arguments 1 and 2 rather than their ids.
        assertEquals(listOf(0L, 2L, 1L), movies.getGroups().map { it.id })
        // With adults shown no profile is needed
        FlamingoSDK.currentProfile = null
        FlamingoSDK.settings.liveTv.showAdults = true
        assertEquals(listOf(0L, 2L, 1L), movies.getGroups().map { it.id })
    }

    @Test
    fun moviesAreReadBackByGroupAndFavourites() {
        storeMovies()
        ObjectBox.profile.put(Profile(5, "", 18))
        FlamingoSDK.currentProfile = Profile(5, "", 18)
        // Only the first two rows are usable favourites of profile 5: the third points at movie
        // 99, which does not exist, and the fourth belongs to profile 6.
        ObjectBox.profileFavoriteMovies.put(listOf(
            ProfileFavoriteMovies(0, 100).apply { movie.targetId = 1; profile.targetId = 5 },
            ProfileFavoriteMovies(0, 200).apply { movie.targetId = 3; profile.targetId = 5 },
            ProfileFavoriteMovies(0, 300).apply { movie.targetId = 99; profile.targetId = 5 },
            ProfileFavoriteMovies(0, 400).apply { movie.targetId = 2; profile.targetId = 6 }
        ))
        val movies = FlamingoSDK.movies

        // The expected order is movie 3 then movie 1, the row with the higher second argument (200
        // against 100) first; the rows for movie 99 and profile 6 are expected to drop out.
        assertEquals(listOf(3L, 1L), movies.getMovieCategory(0).map { it.id })
        // Group 1 holds movies 1 and 2 and is expected newest id first.
        assertEquals(listOf(2L, 1L), movies.getMovieCategory(1).map { it.id })
        assertEquals("Filme 2", movies.getMovie(2)!!.title)
        // An unknown id is expected to give null rather than throw.
        assertNull(movies.getMovie(9))
        assertEquals("Adulto", movies.getGroup(2)!!.name)
        assertEquals(3, movies.getMovies().size)
    }

    private fun season(id: Long, number: Int, vararg episodes: Long) = SeriesSeason.newBuilder().setId(id).setSeasonNumber(number)
        .addAllEpisodes(episodes.map { SeriesEpisode.newBuilder().setId(it).setEpisodeNumber((it % 10).toInt()).setUrl("http://cdn/$it").build() })

    @Test
    fun seriesAreStoredAndReadBack() = runBlocking {
        ObjectBox.serieGroups.put(listOf(SerieGroup(4, 1, "Drama"), SerieGroup(5, 2, "Adulto", true)))
        val list = SeriesCategoryList.newBuilder().setCategoryId(4)
            .addList(SeriesItem.newBuilder().setId(40).setSid(2).setTitle("Série 40")
                .addSeasons(season(402, 2, 4022, 4021)).addSeasons(season(401, 1, 4012, 4011)))
            .addList(SeriesItem.newBuilder().setId(41).setSid(1).setTitle("Série 41"))
            .build()

        // Series 40 has seasons added as 2 then 1, with episodes in reverse order; series 41 has
        // no seasons.
        val stored = CacheWorkerBasic(ObjectBox).processSeries(list, 4)

        assertEquals(listOf(40L, 41L), stored.map { it.id }.sorted())
        val series = FlamingoSDK.series
        FlamingoSDK.currentProfile = Profile(5, "", 12)
        // Group 5 is the flagged one and is hidden at age 12, while the favourites entry 0 is
        // listed even though no favourite exists yet.
        assertEquals(listOf(0L, 4L), series.getGroups().map { it.id })
        // Series 41 comes before 40, following sid 1 and 2 rather than id.
        assertEquals(listOf(41L, 40L), series.getSeriesByGroup(4).map { it.id })
        // Despite the reversed input, the titles are expected sorted by season, then episode: 4011
        // gives 1x1 and 4022 gives 2x2.
        assertEquals(listOf("1x1", "1x2", "2x1", "2x2"), series.getAllEpisodes(40).map { it.title })
        assertEquals(4, series.getEpisodesAll().size)
        assertEquals("http://cdn/4021", series.getEpisode(4021)!!.url)
        assertEquals("Série 41", series.getSerie(41)!!.title)
        assertEquals(2, series.getSerieByGroupID(4).size)

        ObjectBox.profileFavoriteSeries.put(listOf(
            ProfileFavoriteSeries(0, 1).apply { serie.targetId = 40; profile.targetId = 5 },
            ProfileFavoriteSeries(0, 2).apply { serie.targetId = 41; profile.targetId = 5 }
        ))
        // Series 41 is expected first, its favourite row having the higher second argument, 2, as
        // with movie favourites.
        assertEquals(listOf(41L, 40L), series.getSeriesByGroup(0).map { it.id })
    }

    @Test
    fun serieDetailIsMergedWithSeasonsRecommendationsAndCast() {
        val detail = SeriesDetail.newBuilder().setId(40).setTitle("Série 40").setStatus("Ended").addGenres("Drama")
            .addSeasons(SeriesDetailSeason.newBuilder().setId(401).setSeasonNumber(1).setTitle("Temporada 1")
                .addEpisodes(SeriesDetailEpisode.newBuilder().setId(4011).setEpisodeNumber(1).setTitle("Início").setOverview("Curta"))
                .addEpisodes(SeriesDetailEpisode.newBuilder().setId(4012).setEpisodeNumber(2).setTitle("Fim").setOverview("Uma sinopse longa")))
            .addRecommendations(Recommendation.newBuilder().setId(41).setTitle("Série 41"))
            .addCasts(Cast.newBuilder().setId(900).setName("Ator").setCharacter("Vilão"))
            .build()
        val worker = CacheWorker(ObjectBox)

        val serie = worker.processSerieDetail(detail)!!
        // The second pass over the same detail lets the checks below catch duplicates: exactly one
        // cast row and one recommendation row for series 40 are expected.
        worker.processSerieDetail(detail)

        assertEquals("Drama", serie.genres)
        // The season row is read by the proto id 401, so stored seasons keep the ids they arrive
        // with.
        assertEquals("Temporada 1", ObjectBox.serieSeason[401].title)
        // Detail episodes get titles of the form season x episode - title, unlike the plain 1x1
        // written by processSeries.
        assertEquals(listOf("1x1 - Início", "1x2 - Fim"), FlamingoSDK.series.getAllEpisodes(40).map { it.title })
        // The short overview Curta is expected back as empty, while the longer one is kept.
        assertEquals(listOf("", "Uma sinopse longa"), FlamingoSDK.series.getAllEpisodes(40).map { it.overview })
        // Another series recommending the same one keeps its own row
        worker.processSerieDetail(SeriesDetail.newBuilder().setId(42).addRecommendations(Recommendation.newBuilder().setId(41)).build())
        assertEquals(listOf(40L, 42L), ObjectBox.serieRecomendations.all.map { it.serie.targetId })
        assertEquals("Vilão", ObjectBox.serieCasts.all.single().character)
        // The cast member is stored as a person under its proto id 900, and the role stays on the
        // cast row.
        assertEquals("Ator", ObjectBox.vodPerson[900].name)
    }
}
