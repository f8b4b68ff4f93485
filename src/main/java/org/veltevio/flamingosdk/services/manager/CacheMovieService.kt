/*
 * Fetches movie categories, per-category movie lists and single-movie details from a gRPC movie
 * service, and stores the results in the ObjectBox store. Each request is wrapped in a one-item
 * flow that emits the blocking call's reply as a Result, and an exception becomes a failure value
 * instead. The public methods take that first item and then either write it to the store or pass
 * it to a cache worker. Movie lists look up their stored MovieGroup, so getCacheMovieGroups has to
 * run first for that category.
 */
package org.veltevio.flamingosdk.services.manager

import android.util.Log

import io.grpc.ManagedChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

import org.veltevio.flamingosdk.db.ObjectBox
import org.veltevio.flamingosdk.models.Movie
import org.veltevio.flamingosdk.models.MovieGroup
import org.veltevio.flamingosdk.workers.CacheWorker
import org.veltevio.flamingosdk.workers.CacheWorkerBasic
import org.veltevio.proto.cache.v1.GetMovieCategoriesReq
import org.veltevio.proto.cache.v1.GetMovieDetailReq
import org.veltevio.proto.cache.v1.GetMovieListReq
import org.veltevio.proto.cache.v1.MovieCategories
import org.veltevio.proto.cache.v1.MovieDetail
import org.veltevio.proto.cache.v1.MovieList
import org.veltevio.proto.cache.v1.MovieServiceGrpc

class CacheMovieService(private val channel: ManagedChannel) {
    /**
     * All three request flows use this stub, and no dispatcher is switched inside them, so each
     * network call blocks the thread of the collecting coroutine.
     */
    private val blockingStub: MovieServiceGrpc.MovieServiceBlockingStub = MovieServiceGrpc.newBlockingStub(channel).withCompression("gzip")
    internal val asyncStub: MovieServiceGrpc.MovieServiceStub = MovieServiceGrpc.newStub(channel).withCompression("gzip")

    private suspend fun getMovieGroupsFlow(): Flow<Result<MovieCategories>> = flow {
        val request = GetMovieCategoriesReq.newBuilder().build()
        // If the blocking call throws, emit is never reached; the catch operator below then emits
        // a single Result.failure, so first() always receives one item.
        val response = Result.success(blockingStub.getMovieCategories(request))
        emit(response)
    }.catch { e ->
        emit(Result.failure(e))
    }

    /**
     * Updates an already stored group with the same id in place, overwriting sid, name and adult.
     * A new MovieGroup is built only when no group with that id exists yet.
     */
    private fun mapCategoryToModel(category: MovieCategories.MovieCategory) = ObjectBox.movieGroups.get(category.id)
        ?.apply {
            sid = category.sid
            name = category.name
            adult = category.adult
        } ?: MovieGroup(category.id, category.sid, category.name, category.adult)

    /**
     * Returns 1 when the categories were fetched and stored. It returns 0 when the request fails
     * or when mapping or writing throws.
     */
    suspend fun getCacheMovieGroups(): Int {
        try {
            val response = getMovieGroupsFlow().first()

            // onFailure is inline, so this return exits getCacheMovieGroups itself, not just the
            // lambda.
            response.onFailure {
                return 0
            }

            val list = response.getOrThrow().categoriesList.map { category ->
                mapCategoryToModel(category)
            }

            // Every stored group is cleared before the fresh list is put, so groups missing from
            // the reply disappear from the store.
            withContext(Dispatchers.IO) {
                ObjectBox.movieGroups.removeAll()
                ObjectBox.movieGroups.put(list)
            }

        } catch (e: Exception) {
            return 0
        }
        return 1
    }

    suspend fun getMoviesByCategoryFlow(category: Long): Flow<Result<MovieList>> = flow<Result<MovieList>> {
        val request = GetMovieListReq.newBuilder().setCategory(category).build()
        val response = Result.success(blockingStub.getMovieListByCategory(request))
        emit(response)
    }.catch { e ->
        emit(Result.failure(e))
    }

    /**
     * Failures are only logged, and the caller gets no result.
     */
    suspend fun getCacheMoviesByCategory(category: Long) {
        try {
            val response = getMoviesByCategoryFlow(category).first()

            ObjectBox.also { objectBox ->
                val movieGroup = ObjectBox.movieGroups.get(category)
                response.onSuccess {
                    CacheWorkerBasic(objectBox).processMovies(it, movieGroup!!)
                }.onFailure {
                    Log.e("CacheMovieService", "Error getting movies OnFailure: ${it.message}")
                }
            }
        } catch (e: Exception) {
            Log.e("CacheMovieService", "Erro durante a requisição OnCatch: ${e.message}")
        }
    }

    suspend fun getCacheMoviesDetailFlow(sid: Long): Flow<Result<MovieDetail>> = flow<Result<MovieDetail>> {
        val request = GetMovieDetailReq.newBuilder().setSid(sid).build()
        val response = Result.success(blockingStub.getMovieDetail(request))
        emit(response)
    }.catch { e ->
        emit(Result.failure(e))
    }

    /**
     * Returns the Movie built by CacheWorker from the detail reply, or null when the request fails
     * or anything throws. The final return null after the try is not reached, because a Result is
     * always either success or failure and both branches return.
     */
    suspend fun getCacheMoviesDetail(sid: Long): Movie? {
        try {
            val response = getCacheMoviesDetailFlow(sid).first()

            response.onSuccess {
                return CacheWorker(ObjectBox).processMovieDetail(it)
            }.onFailure {
                return null
            }

        } catch (e: Exception) {
            return null
        }
        return null
    }
}
