/*
 * Declares the stored dashboard: lines with a title and a type, and rows that each point to one
 * line.
 */
package org.veltevio.flamingosdk.models

import io.objectbox.BoxStore
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.relation.ToOne

@Entity
data class DashboardLine(
    @Id(assignable = true) var id: Long = 0,
    var sid: Int = 0,
    var title: String = "",
    var type: Int = 0
)

@Entity
data class DashboardRow(
    @Id(assignable = true) var id: Long = 0,
    var type: Int = 0,
    var title: String = "",
    var poster: String = "",
    var backdrop: String = "",
    var year: Int = 0,
    var duration: Int = 0,
    var genres: String? = null,
    var tmdbRating: Float = 0F,
    var overview: String? = null,
    var certification: String? = null,
    var added: Long = 0,
    var released: Long = 0,
    var status: Int = 0,
    var updatedAt: Long = 0
) {
    /**
     * A ToOne relation uses the generated DashboardRow_ metadata, and ObjectBox attaches the store
     * to __boxStore so that the relation can load its target.
     */
    var line: ToOne<DashboardLine> = ToOne(this, DashboardRow_.line)

    @JvmField @Transient @Suppress("PropertyName")
    var __boxStore: BoxStore? = null
}
