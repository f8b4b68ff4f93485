/*
 * Declares the stored per-profile records: favorite channels, movies and series, and watch records
 * for movies and for series. Every record links one profile to one item through ToOne relations
 * and has its own store-given id, so nothing in these entities stops the same pair from being
 * saved twice. Watch records carry an adult flag, the progress and the watch time. The series
 * record also names the episode.
 */
package org.veltevio.flamingosdk.models

import io.objectbox.BoxStore
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.relation.ToOne

/**
 * Each favorite row pairs one profile with one channel and the time it was added.
 */
@Entity
data class ProfileFavoriteChannels(
    @Id var id: Long = 0,
    var createdAt: Long = 0
) {
    var liveTv: ToOne<LiveTv> = ToOne(this, ProfileFavoriteChannels_.liveTv)
    var profile: ToOne<Profile> = ToOne(this, ProfileFavoriteChannels_.profile)

    @JvmField @Transient @Suppress("PropertyName")
    var __boxStore: BoxStore? = null
}

@Entity
data class ProfileFavoriteMovies(
    @Id var id: Long = 0,
    var createdAt: Long = 0
) {
    var movie: ToOne<Movie> = ToOne(this, ProfileFavoriteMovies_.movie)
    var profile: ToOne<Profile> = ToOne(this, ProfileFavoriteMovies_.profile)

    @JvmField @Transient @Suppress("PropertyName")
    var __boxStore: BoxStore? = null
}

@Entity
data class ProfileFavoriteSeries(
    @Id var id: Long = 0,
    var createdAt: Long = 0
) {
    var serie: ToOne<Serie> = ToOne(this, ProfileFavoriteSeries_.serie)
    var profile: ToOne<Profile> = ToOne(this, ProfileFavoriteSeries_.profile)

    @JvmField @Transient @Suppress("PropertyName")
    var __boxStore: BoxStore? = null
}

@Entity
data class ProfileWatchedMovies(
    @Id var id: Long = 0,
    var adult: Boolean = false,
    var watchTime: Long = 0,
    var progress: Int = 0,
    // Epoch seconds
    var updatedAt: Long = 0
) {
    var profile: ToOne<Profile> = ToOne(this, ProfileWatchedMovies_.profile)
    var movie: ToOne<Movie> = ToOne(this, ProfileWatchedMovies_.movie)

    @JvmField @Transient @Suppress("PropertyName")
    var __boxStore: BoxStore? = null
}

@Entity
data class ProfileWatchedSeries(
    @Id var id: Long = 0,
    var adult: Boolean = false,
    var watchTime: Long = 0,
    var progress: Int = 0,
    // Epoch seconds
    var updatedAt: Long = 0
) {
    var profile: ToOne<Profile> = ToOne(this, ProfileWatchedSeries_.profile)
    var serie: ToOne<Serie> = ToOne(this, ProfileWatchedSeries_.serie)
    /**
     * episode and serie are separate links, so each must be set on its own.
     */
    var episode: ToOne<SerieEpisode> = ToOne(this, ProfileWatchedSeries_.episode)

    @JvmField @Transient @Suppress("PropertyName")
    var __boxStore: BoxStore? = null
}
