/*
 * Reads movie groups and movies from the ObjectBox store, filtered by the current profile and
 * settings. getGroups puts a synthetic group with id 0 first, and getMovieCategory treats id 0 as
 * the profile's favorites, so the two must keep that id in step.
 */
package org.veltevio.flamingosdk.repository

import org.veltevio.flamingosdk.FlamingoSDK
import org.veltevio.flamingosdk.db.ObjectBox
import org.veltevio.flamingosdk.models.Movie
import org.veltevio.flamingosdk.models.MovieGroup
import org.veltevio.flamingosdk.models.MovieGroup_
import org.veltevio.flamingosdk.models.Movie_
import org.veltevio.flamingosdk.models.ProfileFavoriteMovies_

class MovieRepository {

    fun getGroups(): MutableList<MovieGroup> {
        return ObjectBox.movieGroups.query().order(MovieGroup_.sid)
        .build().find().filter {
            // Empty groups are always dropped. Adult groups are hidden only when showAdults is off
            // and the profile certification is below 18; for example, certification 12 drops an
            // adult group holding 3 movies.
            if(FlamingoSDK.settings.liveTv.showAdults) it.movies.isNotEmpty()
            else{
                if(FlamingoSDK.currentProfile!!.certification < 18) !it.adult and it.movies.isNotEmpty()
                else it.movies.isNotEmpty()
            }
        }.toMutableList().apply {
            add(0, MovieGroup(0, 0, "Favoritos"))
        }
    }

    fun getGroup(id: Long): MovieGroup? {
        return ObjectBox.movieGroups.get(id)
    }

    fun getMovies(): MutableList<Movie> {
        return ObjectBox.movies.query().build().find()
    }

    fun getMovie(id: Long): Movie? {
        return ObjectBox.movies.query(Movie_.id.equal(id)).build().findFirst()
    }

    fun getMovieCategory(id: Long): MutableList<Movie> {
        return if(id == 0L){
            // Favorites of the current profile come newest first, and entries whose movie link has
            // no target or has id 0 are dropped.
            ObjectBox.profileFavoriteMovies.query(ProfileFavoriteMovies_.profileId.equal(FlamingoSDK.currentProfile!!.id))
                .orderDesc(ProfileFavoriteMovies_.createdAt)
                .build().find().mapNotNull { it.movie.target }.filter { it.id != 0L }.toMutableList()
        } else{
            ObjectBox.movies.query(Movie_.groupId.equal(id))
                .orderDesc(Movie_.id)
                .build().find()
        }
    }

}
