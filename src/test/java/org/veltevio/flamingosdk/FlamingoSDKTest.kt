/*
 * Runs FlamingoSDK against a local DohServer, which answers from the mutable hosts map, and a
 * ManagerServer serving two movie categories, one movie list and one movie detail. Both servers
 * start before each test and stop after it. The cases cover start resolving three hostnames and
 * reading the stored account, DomainServices keeping one DNS row per host, CacheMovieService
 * syncing groups, movies and details into ObjectBox, the choice of server address, and what stays
 * stored once the manager stops.
 */
package org.veltevio.flamingosdk

import java.net.UnknownHostException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.veltevio.StoreTest
import org.veltevio.timestamp
import org.veltevio.flamingosdk.db.ObjectBox
import org.veltevio.flamingosdk.models.DnsResolve_
import org.veltevio.flamingosdk.services.domains.DomainServices
import org.veltevio.flamingosdk.models.MovieGroup
import org.veltevio.flamingosdk.services.manager.CacheMovieService
import org.veltevio.proto.cache.v1.Cast
import org.veltevio.proto.cache.v1.MovieCategories
import org.veltevio.proto.cache.v1.MovieDetail
import org.veltevio.proto.cache.v1.MovieItem
import org.veltevio.proto.cache.v1.MovieList
import org.veltevio.proto.cache.v1.Recommendation
import org.veltevio.proto.cache.v1.Source
import org.veltevio.stubs.DohServer
import org.veltevio.stubs.ManagerServer

class FlamingoSDKTest : StoreTest() {
    private val domain = "mydomain.test"
    /**
     * Mutable so a test can change or remove an answer between lookups; all three hosts start at
     * the loopback address.
     */
    private val hosts = mutableMapOf("manager.$domain" to "127.0.0.1", "acc.$domain" to "127.0.0.1", "worker.$domain" to "127.0.0.1")
    private lateinit var doh: DohServer
    private lateinit var manager: ManagerServer

    @Before
    fun startStandIns() {
        doh = DohServer(hosts).start()
        manager = ManagerServer(
            listOf(category(1, "Ação", false), category(2, "Adulto", true)),
            listOf(MovieList.newBuilder().setCategoryId(1).addAllList(listOf(movie(101, 11), movie(102, 12))).build()),
            mapOf(11L to MovieDetail.newBuilder().setId(101).setTitle("Filme 101").setYear(2024).setCertification("14")
                .addGenres("Ação").addGenres("Drama")
                .addSources(Source.newBuilder().setUrl("http://cdn/101.m3u8"))
                .addRecommendations(Recommendation.newBuilder().setId(102))
                .addCast(Cast.newBuilder().setId(900).setName("Atriz").setProfile("/900.jpg").setCharacter("Heroína"))
                .build())
        ).start()
    }

    @After
    fun stopStandIns() {
        doh.stop()
        manager.stop()
    }

    private fun category(id: Long, name: String, adult: Boolean) =
        MovieCategories.MovieCategory.newBuilder().setId(id).setSid(id.toInt()).setName(name).setAdult(adult).build()

    private fun movie(id: Long, sid: Int) = MovieItem.newBuilder().setId(id).setSid(sid).setTitle("Filme $id")
        .addSource("http://cdn/$id.m3u8").setAdded(timestamp(1_700_000_000)).build()

    /**
     * Closes the store before start, as every call to start in these tests does.
     */
    private suspend fun startSdk() {
        ObjectBox.boxStore.close()
        FlamingoSDK.start(context, domain, "app")
    }

    private fun address(host: String) = ObjectBox.dnsResolve.query(DnsResolve_.hostname.equal(host)).build().findFirst()

    @Test
    fun startResolvesTheServersAndReadsTheStoredAccount() = runBlocking<Unit> {
        val now = System.currentTimeMillis() / 1000
        // Stored before start, which reads them: mobile leaves isTv false, and the credentials
        // supply currentToken.
        FlamingoSDK.account.setOption("OPTION_DEVICE_TYPE", "mobile")
        FlamingoSDK.account.setCredentials("user", "secret", "token-1", now + 3600, now)
        ObjectBox.boxStore.close()
        var completed = false
        FlamingoSDK.startCompletion = { completed = true }

        FlamingoSDK.start(context, domain, "app")

        assertTrue(completed)
        assertEquals(listOf("127.0.0.1"), address("manager.$domain")!!.addresses)
        // One row per resolved host: manager, acc and worker.
        assertEquals(3, ObjectBox.dnsResolve.count())
        assertFalse(FlamingoSDK.isTv)
        assertEquals("token-1", FlamingoSDK.currentToken)
        assertNotNull(FlamingoSDK.accountService.auth)
        // The token reaches the manager server with a call
        assertEquals(1, FlamingoSDK.cacheMovieService!!.getCacheMovieGroups())
        assertEquals("Bearer token-1", manager.lastAuthorization)

        // A domain that neither resolves nor has stored addresses is reported, not started
        ObjectBox.boxStore.close()
        // start is again given a closed store, this time with a domain that has neither answers
        // nor stored rows.
        assertThrows(IllegalStateException::class.java) { runBlocking { FlamingoSDK.start(context, "unknown.test", "app") } }
    }

    @Test
    fun domainsAreStoredOneRowPerHostAndUpdatedInPlace() {
        // Resolving twice with a changed answer for acc keeps the same row id and replaces its
        // addresses.
        DomainServices(domain).resolveDomains()
        val first = address("acc.$domain")!!
        hosts["acc.$domain"] = "127.0.0.2"

        DomainServices(domain).resolveDomains()

        assertEquals(3, ObjectBox.dnsResolve.count())
        assertEquals(first.id, address("acc.$domain")!!.id)
        assertEquals(listOf("127.0.0.2"), address("acc.$domain")!!.addresses)

        // A failed lookup stops there: earlier hosts stay stored, later ones are not resolved
        ObjectBox.dnsResolve.removeAll()
        hosts.remove("acc.$domain")
        assertThrows(UnknownHostException::class.java) { DomainServices(domain).resolveDomains() }
        assertNotNull(address("manager.$domain"))
        assertNull(address("worker.$domain"))
    }

    @Test
    fun moviesAreSyncedFromTheManagerServer() = runBlocking {
        startSdk()
        // A group the server does not send, which the sync removes.
        ObjectBox.movieGroups.put(MovieGroup(99, 99, "Antigo"))
        val service = FlamingoSDK.cacheMovieService!!

        assertEquals(1, service.getCacheMovieGroups())
        // Only the server's categories remain, and category 2 keeps its adult flag.
        assertEquals(listOf(1L, 2L), ObjectBox.movieGroups.all.map { it.id })
        assertTrue(ObjectBox.movieGroups[2].adult)

        service.getCacheMoviesByCategory(1)
        val stored = ObjectBox.movies[101]
        assertEquals(listOf(101L, 102L), ObjectBox.movies.all.map { it.id })
        assertEquals(1L, stored.group.targetId)
        assertEquals(listOf("http://cdn/101.m3u8"), stored.sources)
        // The added timestamp is stored as seconds since the epoch.
        assertEquals(1_700_000_000L, stored.added)

        val detail = service.getCacheMoviesDetail(11)!!
        assertEquals("Ação, Drama", detail.genres)
        assertEquals(1L, detail.group.targetId)
        assertEquals(listOf("http://cdn/101.m3u8"), detail.sources)
        // Recommendation 102 links movie 101 to movie 102, and both movies were stored by the list
        // sync above.
        val recommendation = ObjectBox.movieRecomendations.all.single()
        assertEquals(101L to 102L, recommendation.movie.targetId to recommendation.recomend.targetId)
        val cast = ObjectBox.movieCasts.all.single()
        assertEquals("Heroína", cast.character)
        assertEquals("Atriz", cast.person.target.name)
        // Syncing the detail again updates the stored links in place
        service.getCacheMoviesDetail(11)
        assertEquals(1, ObjectBox.movieRecomendations.count())
        assertEquals(1, ObjectBox.movieCasts.count())

        // An id the server does not know gives null.
        assertNull(service.getCacheMoviesDetail(404))
    }

    @Test
    fun theFirstAddressThatAnswersIsUsed() = runBlocking {
        val channel = FlamingoSDK.connectToAvailableServer(listOf("127.0.0.9", "127.0.0.1"), 30505)

        assertEquals("127.0.0.1:30505", channel.authority())
        assertEquals(1, CacheMovieService(channel).getCacheMovieGroups())
        // Both served categories are stored through a channel built outside start.
        assertEquals(2, ObjectBox.movieGroups.count())
        channel.shutdownNow()
        // When none answers, the first address stays
        assertEquals("127.0.0.9:30505", FlamingoSDK.connectToAvailableServer(listOf("127.0.0.9", "127.0.0.8"), 30505).authority())
    }

    @Test
    fun storedMovieGroupsStayWhenTheServerFails() = runBlocking {
        startSdk()
        val service = FlamingoSDK.cacheMovieService!!
        assertEquals(1, service.getCacheMovieGroups())
        // Stopping the server makes later requests fail.
        manager.stop()

        assertEquals(0, service.getCacheMovieGroups())
        assertEquals(2, ObjectBox.movieGroups.count())
        // A failed list request stores nothing
        service.getCacheMoviesByCategory(1)
        assertEquals(0, ObjectBox.movies.count())
    }
}
