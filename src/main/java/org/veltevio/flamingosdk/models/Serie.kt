/*
 * Declares the stored series model as a tree. A group holds series, a series holds seasons and a
 * season holds episodes; each level has a ToOne on the child and a backlink list on the parent.
 * Cast rows join a person to a series. Recommendations copy the recommended series' title, poster
 * and rating, so they can be shown without loading that series.
 */
package org.veltevio.flamingosdk.models

import io.objectbox.BoxStore
import io.objectbox.annotation.Backlink
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.relation.ToMany
import io.objectbox.relation.ToOne

@Entity
data class SerieGroup(
    @Id(assignable = true) var id: Long = 0,
    var sid: Int = 0,
    var name: String = "",
    var adult: Boolean = false
) {
    @Backlink(to = "group")
    var series: ToMany<Serie> = ToMany(this, SerieGroup_.series)

    @JvmField @Transient @Suppress("PropertyName")
    var __boxStore: BoxStore? = null
}

@Entity
data class Serie(
    @Id(assignable = true) var id: Long = 0,
    var sid: Int = 0,
    var title: String = "",
    var poster: String = "",
    var backdrop: String = "",
    var year: Int = 0,
    var duration: Int = 0,
    var genres: String? = null,
    var tmdbRating: Float = 0F,
    var overview: String? = null,
    var certification: String? = null,
    var status: String? = null,
    var adult: Boolean = false,
    // Epoch seconds
    var createdAt: Long = 0,
    var updatedAt: Long = 0
) {
    var group: ToOne<SerieGroup> = ToOne(this, Serie_.group)

    /**
     * Filled from every SerieSeason whose serie relation points here.
     */
    @Backlink(to = "serie")
    var seasons: ToMany<SerieSeason> = ToMany(this, Serie_.seasons)

    @JvmField @Transient @Suppress("PropertyName")
    var __boxStore: BoxStore? = null
}

@Entity
data class SerieSeason(
    @Id(assignable = true) var id: Long = 0,
    var sid: Int = 0,
    var seasonNumber: Int = 0,
    var title: String? = null
) {
    var serie: ToOne<Serie> = ToOne(this, SerieSeason_.serie)

    /**
     * Filled from every SerieEpisode whose season relation points here.
     */
    @Backlink(to = "season")
    var episodes: ToMany<SerieEpisode> = ToMany(this, SerieSeason_.episodes)

    @JvmField @Transient @Suppress("PropertyName")
    var __boxStore: BoxStore? = null
}

@Entity
data class SerieEpisode(
    @Id(assignable = true) var id: Long = 0,
    var sid: Int = 0,
    var episodeNumber: Int = 0,
    var title: String = "",
    var overview: String? = null,
    var url: String = "",
    var still: String? = null,
    var duration: Int = 0,
    // Epoch seconds
    var airDate: Long = 0
) {
    // The target id of the season relation
    var seasonId: Long = 0
    /**
     * seasonId and season are declared in the body, so equals, hashCode and copy ignore them and
     * use only the constructor fields.
     */
    var season: ToOne<SerieSeason> = ToOne(this, SerieEpisode_.season)

    @JvmField @Transient @Suppress("PropertyName")
    var __boxStore: BoxStore? = null
}

@Entity
data class SerieCast(
    @Id var id: Long = 0,
    var character: String = ""
) {
    /**
     * One row per person and series, holding the character played.
     */
    var person: ToOne<VodPerson> = ToOne(this, SerieCast_.person)
    var serie: ToOne<Serie> = ToOne(this, SerieCast_.serie)

    @JvmField @Transient @Suppress("PropertyName")
    var __boxStore: BoxStore? = null
}

@Entity
data class SerieRecomendation(
    // The recommended series' id
    var recomendId: Long = 0,
    var sid: Int = 0,
    var title: String = "",
    var poster: String = "",
    var tmdbRating: Float = 0F
) {
    /**
     * id is declared in the body, so it is not a constructor parameter and equals, hashCode and
     * copy leave it out.
     */
    @Id var id: Long = 0
    var serie: ToOne<Serie> = ToOne(this, SerieRecomendation_.serie)

    @JvmField @Transient @Suppress("PropertyName")
    var __boxStore: BoxStore? = null
}
