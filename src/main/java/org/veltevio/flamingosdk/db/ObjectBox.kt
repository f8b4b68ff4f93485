/*
 * Holds the single ObjectBox store of the SDK and one getter for each entity's box. init must run
 * before any getter, because boxStore is lateinit and reading it earlier throws
 * UninitializedPropertyAccessException. Each getter asks the current store for its box on every
 * read instead of keeping it. After a close and a new init, the getters therefore use the new
 * store.
 */
package org.veltevio.flamingosdk.db

import android.content.Context
import io.objectbox.Box
import io.objectbox.BoxStore
import org.veltevio.flamingosdk.models.*

object ObjectBox {
    // The setter is private, so init is the only way to assign the store from outside.
    lateinit var boxStore: BoxStore
        private set

    /** Opens the store in the app's files folder. */
    fun init(context: Context) {
        // Using applicationContext ties the store to the application rather than to whatever
        // context was passed in.
        boxStore = MyObjectBox.builder().androidContext(context.applicationContext).build()
    }

    // Boxes for the signed-in account, local options, profiles and cached host-name lookups.
    val account: Box<Account> get() = boxStore.boxFor(Account::class.java)
    val localOption: Box<LocalOption> get() = boxStore.boxFor(LocalOption::class.java)
    val profile: Box<Profile> get() = boxStore.boxFor(Profile::class.java)
    val dnsResolve: Box<DnsResolve> get() = boxStore.boxFor(DnsResolve::class.java)

    // Dashboard rows point to their line through a ToOne relation.
    val dashboardLine: Box<DashboardLine> get() = boxStore.boxFor(DashboardLine::class.java)
    val dashboardRow: Box<DashboardRow> get() = boxStore.boxFor(DashboardRow::class.java)

    // Live TV boxes: channels, their groups, quality variants, guide entries and broadcasters.
    val liveTv: Box<LiveTv> get() = boxStore.boxFor(LiveTv::class.java)
    val liveTvGroups: Box<LiveTvGroup> get() = boxStore.boxFor(LiveTvGroup::class.java)
    val liveTvQualities: Box<LiveTvQuality> get() = boxStore.boxFor(LiveTvQuality::class.java)
    val liveTvEpg: Box<LiveTvEpg> get() = boxStore.boxFor(LiveTvEpg::class.java)
    val broadcasters: Box<Broadcaster> get() = boxStore.boxFor(Broadcaster::class.java)

    // Movie boxes; casts and recommendations link to movies through relations.
    val movieGroups: Box<MovieGroup> get() = boxStore.boxFor(MovieGroup::class.java)
    val movies: Box<Movie> get() = boxStore.boxFor(Movie::class.java)
    val movieCasts: Box<MovieCast> get() = boxStore.boxFor(MovieCast::class.java)
    val movieRecomendations: Box<MovieRecomendation> get() = boxStore.boxFor(MovieRecomendation::class.java)
    val movieSources: Box<MovieSource> get() = boxStore.boxFor(MovieSource::class.java)

    // Series boxes, which form a group, series, season and episode tree.
    val serieGroups: Box<SerieGroup> get() = boxStore.boxFor(SerieGroup::class.java)
    val series: Box<Serie> get() = boxStore.boxFor(Serie::class.java)
    val serieSeason: Box<SerieSeason> get() = boxStore.boxFor(SerieSeason::class.java)
    val serieEpisode: Box<SerieEpisode> get() = boxStore.boxFor(SerieEpisode::class.java)
    val serieCasts: Box<SerieCast> get() = boxStore.boxFor(SerieCast::class.java)
    val serieRecomendations: Box<SerieRecomendation> get() = boxStore.boxFor(SerieRecomendation::class.java)

    // People shared by the movie and series cast records.
    val vodPerson: Box<VodPerson> get() = boxStore.boxFor(VodPerson::class.java)

    // Per-profile favorites and watch records, each linking a profile to one item.
    val profileFavoriteMovies: Box<ProfileFavoriteMovies> get() = boxStore.boxFor(ProfileFavoriteMovies::class.java)
    val profileFavoriteSeries: Box<ProfileFavoriteSeries> get() = boxStore.boxFor(ProfileFavoriteSeries::class.java)
    val profileFavoriteChannels: Box<ProfileFavoriteChannels> get() = boxStore.boxFor(ProfileFavoriteChannels::class.java)
    val profileWatchedMovies: Box<ProfileWatchedMovies> get() = boxStore.boxFor(ProfileWatchedMovies::class.java)
    val profileWatchedSeries: Box<ProfileWatchedSeries> get() = boxStore.boxFor(ProfileWatchedSeries::class.java)
}
