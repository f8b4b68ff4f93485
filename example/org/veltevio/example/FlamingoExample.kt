/*
 * Runs the SDK end to end inside one Robolectric test. A local DNS-over-HTTPS server maps the
 * manager, account and worker host names to the loopback address, and a local manager server is
 * seeded with one category, two movies and one movie detail. The SDK is started against that
 * domain, the cache service is read and the results are printed. Both servers are stopped in the
 * finally block, even when a step throws.
 */
package org.veltevio.example

import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.veltevio.FlamingoTestRunner
import org.veltevio.flamingosdk.FlamingoSDK
import org.veltevio.proto.cache.v1.Cast
import org.veltevio.proto.cache.v1.MovieCategories
import org.veltevio.proto.cache.v1.MovieDetail
import org.veltevio.proto.cache.v1.MovieItem
import org.veltevio.proto.cache.v1.MovieList
import org.veltevio.proto.cache.v1.Source
import org.veltevio.stubs.DohServer
import org.veltevio.stubs.ManagerServer

/**
 * The library's example: starts FlamingoSDK under Robolectric against the stand-ins on this machine
 * (the DNS-over-HTTPS resolver and the manager server), syncs movies and prints what it reads back.
 */
@RunWith(FlamingoTestRunner::class)
class FlamingoExample {
    @Test
    fun run() = runBlocking {
        val domain = "example.test"
        // All three host names resolve to the loopback address, so every connection the SDK opens
        // stays on this machine.
        val doh = DohServer(mutableMapOf("manager.$domain" to "127.0.0.1", "acc.$domain" to "127.0.0.1", "worker.$domain" to "127.0.0.1")).start()
        // Only movie 101 has a source, and the detail map is keyed by sid 11, not by id 101, which
        // is why the detail is later requested with 11.
        val manager = ManagerServer(
            listOf(MovieCategories.MovieCategory.newBuilder().setId(1).setSid(1).setName("Ação").build()),
            listOf(MovieList.newBuilder().setCategoryId(1)
                .addList(MovieItem.newBuilder().setId(101).setSid(11).setTitle("A Fuga").addSource("http://cdn.example.test/101.m3u8"))
                .addList(MovieItem.newBuilder().setId(102).setSid(12).setTitle("O Retorno"))
                .build()),
            mapOf(11L to MovieDetail.newBuilder().setId(101).setTitle("A Fuga").setYear(2024).setOverview("Uma fuga pela cidade.")
                .addSources(Source.newBuilder().setUrl("http://cdn.example.test/101.m3u8"))
                .addCast(Cast.newBuilder().setId(900).setName("Ana Lima").setCharacter("Rita")).build())
        ).start()
        try {
            FlamingoSDK.start(RuntimeEnvironment.getApplication(), domain, "example")
            // The !! throws right away if start left the cache service unset.
            val service = FlamingoSDK.cacheMovieService!!
            println("Movie groups synced: ${service.getCacheMovieGroups()}")
            service.getCacheMoviesByCategory(1)
            val detail = service.getCacheMoviesDetail(11)

            // showAdults is set before the groups and the category are read back, so those reads
            // see it as true.
            FlamingoSDK.settings.liveTv.showAdults = true
            FlamingoSDK.movies.getGroups().forEach { println("Group ${it.id}: ${it.name}") }
            FlamingoSDK.movies.getMovieCategory(1).forEach { println("  Movie ${it.id}: ${it.title} ${it.sources}") }
            // detail may be null, and then each of its fields prints as null.
            println("Detail: ${detail?.title} (${detail?.year}) - ${detail?.overview}")
        } finally {
            manager.stop()
            doh.stop()
        }
    }
}
