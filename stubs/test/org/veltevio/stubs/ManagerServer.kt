// Stand-in for the manager gRPC server (port 30505), which can't be had here: the three MovieService
// rpcs over a catalogue that its caller gives it. It keeps the authorization header of the last call.
package org.veltevio.stubs

import io.grpc.Metadata
import io.grpc.ServerCall
import io.grpc.ServerCallHandler
import io.grpc.ServerInterceptor
import io.grpc.ServerInterceptors
import io.grpc.Status
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.StreamObserver
import java.net.InetSocketAddress
import org.veltevio.proto.cache.v1.GetMovieCategoriesReq
import org.veltevio.proto.cache.v1.GetMovieDetailReq
import org.veltevio.proto.cache.v1.GetMovieListReq
import org.veltevio.proto.cache.v1.MovieCategories
import org.veltevio.proto.cache.v1.MovieDetail
import org.veltevio.proto.cache.v1.MovieList
import org.veltevio.proto.cache.v1.MovieServiceGrpc

class ManagerServer(
    private val categories: List<MovieCategories.MovieCategory>,
    private val lists: List<MovieList>,
    // Movie details by sid
    private val details: Map<Long, MovieDetail>,
    port: Int = 30505
) {
    @Volatile
    var lastAuthorization: String? = null

    private val service = object : MovieServiceGrpc.MovieServiceImplBase() {
        override fun getMovieCategories(request: GetMovieCategoriesReq, observer: StreamObserver<MovieCategories>) {
            reply(observer, MovieCategories.newBuilder().addAllCategories(categories).build())
        }

        override fun getMovieListByCategory(request: GetMovieListReq, observer: StreamObserver<MovieList>) {
            reply(observer, lists.firstOrNull { it.categoryId == request.category }
                ?: MovieList.newBuilder().setCategoryId(request.category).build())
        }

        override fun getMovieDetail(request: GetMovieDetailReq, observer: StreamObserver<MovieDetail>) {
            val detail = details[request.sid]
            if (detail == null) {
                observer.onError(Status.NOT_FOUND.withDescription("No movie with sid ${request.sid}").asRuntimeException())
            } else {
                reply(observer, detail)
            }
        }
    }

    private val authorization = object : ServerInterceptor {
        override fun <ReqT, RespT> interceptCall(
            call: ServerCall<ReqT, RespT>, headers: Metadata, next: ServerCallHandler<ReqT, RespT>
        ): ServerCall.Listener<ReqT> {
            lastAuthorization = headers.get(Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER))
            return next.startCall(call, headers)
        }
    }

    private val server = NettyServerBuilder.forAddress(InetSocketAddress("127.0.0.1", port))
        .addService(ServerInterceptors.intercept(service, authorization))
        .build()

    fun start() = apply { server.start() }

    fun stop() {
        server.shutdownNow().awaitTermination()
    }

    private fun <T> reply(observer: StreamObserver<T>, value: T) {
        observer.onNext(value)
        observer.onCompleted()
    }
}
