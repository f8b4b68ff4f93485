/*
 * Declares the stored movie model. Groups own movies through a backlink, casts join a person to a
 * movie with the character played, and recommendations join two movies. A Movie keeps its stream
 * URLs as a string list, while MovieSource stores a URL with no link to any movie. Assignable ids
 * come from the caller and must be set before put; the rest are given by the store.
 */
package org.veltevio.flamingosdk.models

import io.objectbox.BoxStore
import io.objectbox.annotation.Backlink
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.relation.ToMany
import io.objectbox.relation.ToOne

@Entity
data class MovieGroup(
    @Id(assignable = true) var id: Long = 0,
    var sid: Int = 0,
    var name: String = "",
    var adult: Boolean = false
) {
    /**
     * Lists every Movie whose group relation targets this group.
     */
    @Backlink(to = "group")
    var movies: ToMany<Movie> = ToMany(this, MovieGroup_.movies)

    @JvmField @Transient @Suppress("PropertyName")
    var __boxStore: BoxStore? = null
}

@Entity
data class Movie(
    @Id(assignable = true) var id: Long = 0,
    var sid: Int = 0,
    var genres: String? = null,
    var title: String = "",
    var overview: String? = null,
    var certification: String? = null,
    var poster: String = "",
    var backdrop: String = "",
    var year: Int = 0,
    var duration: Int = 0,
    var tmdbRating: Float = 0F,
    var adult: Boolean = false,
    // Epoch seconds
    var added: Long = 0,
    var released: Long = 0,
    var createdAt: Long = 0,
    var updatedAt: Long = 0,
    var status: Int = 0,
    var sources: MutableList<String> = mutableListOf()
) {
    /**
     * The ToOne holds the group's id, and MovieGroup.movies is derived from it.
     */
    var group: ToOne<MovieGroup> = ToOne(this, Movie_.group)

    @JvmField @Transient @Suppress("PropertyName")
    var __boxStore: BoxStore? = null
}

@Entity
data class MovieCast(
    @Id var id: Long = 0,
    var character: String = ""
) {
    /**
     * A cast row is one person in one movie, so a person who appears in two movies has two rows.
     */
    var person: ToOne<VodPerson> = ToOne(this, MovieCast_.person)
    var movie: ToOne<Movie> = ToOne(this, MovieCast_.movie)

    @JvmField @Transient @Suppress("PropertyName")
    var __boxStore: BoxStore? = null
}

@Entity
data class MovieRecomendation(
    @Id var id: Long = 0
) {
    /**
     * movie and recomend both point into the Movie box, and each row holds one pair.
     */
    var movie: ToOne<Movie> = ToOne(this, MovieRecomendation_.movie)
    var recomend: ToOne<Movie> = ToOne(this, MovieRecomendation_.recomend)

    @JvmField @Transient @Suppress("PropertyName")
    var __boxStore: BoxStore? = null
}

@Entity
data class MovieSource(
    @Id var id: Long = 0,
    var url: String = ""
)

@Entity
data class VodPerson(
    @Id(assignable = true) var id: Long = 0,
    var name: String = "",
    var adult: Boolean = false,
    var biography: String? = null,
    var birthday: String? = null,
    var deathday: String? = null,
    var gender: Int = 0,
    var homepage: String? = null,
    var imdbId: String? = null,
    var knownFor: String? = null,
    var placeOfBirth: String? = null,
    var popularity: Float = 0F,
    var profile: String = ""
)
