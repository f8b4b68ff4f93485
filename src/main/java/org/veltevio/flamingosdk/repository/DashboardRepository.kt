/*
 * Serves dashboard lines and rows from ObjectBox, plus a synthetic "Continuar Assistindo" line
 * with id 0 built from the current profile's partly watched movies and series. That list is held
 * in an instance field. It is built only when asked with dashboard = true, a profile is set and
 * the cache is empty. Every other call returns whatever the cache holds. getDashboardLines only
 * reads the cache, so the synthetic line appears only after getDashboardLine(0) or another call
 * has filled it.
 */
package org.veltevio.flamingosdk.repository

import android.util.Log
import org.veltevio.flamingosdk.FlamingoSDK
import org.veltevio.flamingosdk.db.ObjectBox
import org.veltevio.flamingosdk.enums.VodType
import org.veltevio.flamingosdk.models.DashboardLine
import org.veltevio.flamingosdk.models.DashboardLine_
import org.veltevio.flamingosdk.models.DashboardRow
import org.veltevio.flamingosdk.models.DashboardRow_
import org.veltevio.flamingosdk.models.ProfileWatchedMovies_
import org.veltevio.flamingosdk.models.ProfileWatchedSeries_

class DashboardRepository {
    private var cacheContinueWatch: MutableList<DashboardRow> = mutableListOf()

    /**
     * An empty result from the queries leaves the cache empty, so the next call with dashboard =
     * true queries again.
     */
    fun getDashboardContinueWatch(dashboard: Boolean = false): List<DashboardRow> {
        if (FlamingoSDK.currentProfile != null && dashboard && cacheContinueWatch.size <= 0) {
            Log.i("DashboardRepository", "getDashboardContinueWatch: ${FlamingoSDK.currentProfile?.id}")

            // Selects non-adult watch records with progress from 1 to 96 inclusive, newest
            // updatedAt first, at most 15. Records whose linked movie is missing, has id 0 or is
            // flagged adult are dropped.
            cacheContinueWatch.addAll(
                ObjectBox.profileWatchedMovies.query(
                    ProfileWatchedMovies_.profileId.equal(FlamingoSDK.currentProfile?.id ?: 0L)
                        .and(ProfileWatchedMovies_.progress.greaterOrEqual(1))
                        .and(ProfileWatchedMovies_.adult.equal(false))
                        .and(ProfileWatchedMovies_.progress.lessOrEqual(96))
                )
                .orderDesc(ProfileWatchedMovies_.updatedAt)
                .build()
                .find(0, 15)
                .mapNotNull {
                    if (it.movie.target == null || it.movie.target.id == 0L || it.movie.target.adult) {
                        return@mapNotNull null
                    } else {
                        val movie = it.movie.target
                        DashboardRow(
                            movie.id, VodType.MOVIE.ordinal, movie.title, movie.poster, movie.backdrop,
                            movie.year, movie.duration, movie.genres, movie.tmdbRating, movie.overview,
                            movie.certification, 0L, 0L, 0, it.updatedAt
                        )
                    }
                }
            )

            // The same selection for series, again capped at 15, so up to 30 rows are gathered
            // before trimming.
            cacheContinueWatch.addAll(
                ObjectBox.profileWatchedSeries.query(
                    ProfileWatchedSeries_.profileId.equal(FlamingoSDK.currentProfile?.id ?: 0L)
                        .and(ProfileWatchedSeries_.progress.greaterOrEqual(1))
                        .and(ProfileWatchedSeries_.adult.equal(false))
                        .and(ProfileWatchedSeries_.progress.lessOrEqual(96))
                )
                .orderDesc(ProfileWatchedSeries_.updatedAt)
                .build()
                .find(0, 15)
                .mapNotNull {
                    if (it.serie.target == null || it.serie.target.id == 0L || it.serie.target.adult) {
                        return@mapNotNull null
                    } else {
                        val serie = it.serie.target
                        DashboardRow(
                            serie.id, VodType.SERIES.ordinal, serie.title, serie.poster, serie.backdrop,
                            serie.year, serie.duration, serie.genres, serie.tmdbRating, serie.overview,
                            serie.certification, 0L, 0L, 0, it.updatedAt
                        )
                    }
                }
            )

            // distinctBy keeps the first row per (type, id) pair; the rows are then ordered by
            // watch time, newest first, and cut to 20. For example, 15 movies and 12 series give
            // the 20 most recently updated of the 27.
            cacheContinueWatch = cacheContinueWatch
                .distinctBy {
                    Pair(it.type, it.id)
                }
                .sortedByDescending { it.updatedAt }
                .take(20)
                .toMutableList()

            // A fresh build returns a copy, while the cached path below returns the field itself.
            return cacheContinueWatch.toList()
        }

        return cacheContinueWatch
    }

    fun getDashboardLine(lineId: Long): List<DashboardRow> {
        // Line id 0 stands for the continue-watching line and is built on demand, not read from
        // the row box.
        return if (lineId == 0L) getDashboardContinueWatch(true) else
            ObjectBox.dashboardRow.query(
                DashboardRow_.lineId.equal(lineId)
            ).build().find()
    }

    fun getDashboardLines(): List<DashboardLine> {
        var lines = ObjectBox.dashboardLine.query().order(DashboardLine_.sid).build().find()

        Log.i("DashboardRepository", "getDashboardLines: ${lines.size}")

        try {
            // When the cache holds rows, every stored line's sid is raised by one in place and the
            // synthetic line is inserted first with sid 0, keeping the sid order consistent.
            if (getDashboardContinueWatch().isNotEmpty()) {
                lines = lines.map {
                    it.apply { it.sid += 1 }
                }.toMutableList().apply {
                    add(0, DashboardLine(0L, 0, "Continuar Assistindo", 0))
                }
            }
        } catch (e: Exception) {
            // On an exception the error is logged and the method still returns the list it holds
            // at that point.
            Log.e("DashboardRepository", "getDashboardLines Error: ${e.message}")
        }

        Log.i("DashboardRepository", "getDashboardLines Return: ${lines.size}")
        return lines
    }

    fun getDashboardRow(id: Long): DashboardRow? {
        return ObjectBox.dashboardRow[id]
    }
}
