/*
 * Puts one row into every box that the two clear calls touch. It then checks that
 * clearCacheContent empties only the content boxes (movie groups, movies, series, channels and
 * favourites), while account, options, profiles and stored DNS addresses stay. clearCacheAll,
 * given the context, empties those four boxes too.
 */
package org.veltevio.flamingosdk

import org.junit.Assert.assertEquals
import org.junit.Test
import org.veltevio.StoreTest
import org.veltevio.flamingosdk.db.ObjectBox
import org.veltevio.flamingosdk.models.DnsResolve
import org.veltevio.flamingosdk.models.LiveTv
import org.veltevio.flamingosdk.models.Movie
import org.veltevio.flamingosdk.models.MovieGroup
import org.veltevio.flamingosdk.models.Profile
import org.veltevio.flamingosdk.models.ProfileFavoriteMovies
import org.veltevio.flamingosdk.models.Serie

class ClearCacheTest : StoreTest() {
    @Test
    fun contentIsClearedWhileAccountOptionsProfilesAndDnsStay() {
        FlamingoSDK.account.setCredentials("ana", "pw", "t", 1, 1)
        FlamingoSDK.account.setOption("OPTION_DEVICE_TYPE", "tv")
        ObjectBox.profile.put(Profile(1, "", 18))
        ObjectBox.dnsResolve.put(DnsResolve(0, "manager.mydomain.test", listOf("127.0.0.1")))
        ObjectBox.movieGroups.put(MovieGroup(1, 1, "Ação"))
        ObjectBox.movies.put(Movie(id = 10, title = "Filme"))
        ObjectBox.series.put(Serie(id = 20, title = "Série"))
        ObjectBox.liveTv.put(LiveTv(id = 30, name = "Canal"))
        // An id of 0 lets ObjectBox assign a new id on put.
        ObjectBox.profileFavoriteMovies.put(ProfileFavoriteMovies(0, 1))

        FlamingoSDK.clearCacheContent()

        listOf(ObjectBox.movieGroups, ObjectBox.movies, ObjectBox.series, ObjectBox.liveTv, ObjectBox.profileFavoriteMovies)
            .forEach { assertEquals(0, it.count()) }
        listOf(ObjectBox.account, ObjectBox.localOption, ObjectBox.profile, ObjectBox.dnsResolve)
            .forEach { assertEquals(1, it.count()) }

        // Runs after the content clear, so it is checked only against the four boxes that survived
        // that clear.
        FlamingoSDK.clearCacheAll(context)

        listOf(ObjectBox.account, ObjectBox.localOption, ObjectBox.profile, ObjectBox.dnsResolve)
            .forEach { assertEquals(0, it.count()) }
    }
}
