/*
 * Holds process-wide SDK state and boots it: start opens the local ObjectBox store, resolves DNS
 * for the given domain, reads the stored account and manager addresses, and opens one gRPC channel
 * to each. The account channel is shared by the auth, favorites, history and settings clients, and
 * the manager channel by the cache clients. After that, start sets the device type and token, then
 * runs startCompletion. The clear helpers empty the same ObjectBox store that start reads
 * addresses from.
 */
package org.veltevio.flamingosdk

import android.content.Context
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import io.objectbox.BoxStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinz.osx.fgprint.Fingerprinter
import kotlinz.osx.fgprint.FingerprinterFactory
import org.veltevio.flamingosdk.db.ObjectBox
import org.veltevio.flamingosdk.interceptor.AccountInterceptor
import org.veltevio.flamingosdk.models.DnsResolve_
import org.veltevio.flamingosdk.models.Preferences
import org.veltevio.flamingosdk.models.Profile
import org.veltevio.flamingosdk.repository.AccountRepository
import org.veltevio.flamingosdk.repository.DashboardRepository
import org.veltevio.flamingosdk.repository.LiveEpgRepository
import org.veltevio.flamingosdk.repository.LiveTVRepository
import org.veltevio.flamingosdk.repository.MovieRepository
import org.veltevio.flamingosdk.repository.ProfileRepository
import org.veltevio.flamingosdk.repository.SearchRepository
import org.veltevio.flamingosdk.repository.SerieRepository
import org.veltevio.flamingosdk.services.account.AuthServiceClient
import org.veltevio.flamingosdk.services.account.FavoritesServiceClient
import org.veltevio.flamingosdk.services.account.HistoryServiceClient
import org.veltevio.flamingosdk.services.account.SettingsServiceClient
import org.veltevio.flamingosdk.services.domains.DomainServices
import org.veltevio.flamingosdk.services.manager.CacheLiveService
import org.veltevio.flamingosdk.services.manager.CacheMovieService
import org.veltevio.flamingosdk.services.manager.CacheSerieService
import org.veltevio.flamingosdk.services.manager.CacheServiceClient
import org.veltevio.proto.account.v1.AccountDevicesSummary

/**
 * Every member sits in the companion object, so the state is shared across the process and is read
 * as FlamingoSDK.x without an instance.
 */
class FlamingoSDK {

    companion object {
        var appVersion: Int = 10009
        var isTv : Boolean = true

        var reauth = false
        var domain: String = ""
        var domainPrefix: String = ""
        var currentToken: String = ""
        var currentProfile: Profile? = null

        // RPC server addresses resolved via DNS
        private var accountRpcAddresses: List<String> = emptyList()
        /**
         * Both address lists stay empty until start reads them from the dnsResolve box.
         */
        private var managerRpcAddresses: List<String> = emptyList()

        /**
         * Each read gives a fresh value in 5000..10000, both ends included.
         */
        val randomPort: Int
            get() = (5000..10000).random()

        /**
         * This is computed once, when the companion is first loaded, for example ":7342".
         * localServer is built from it at that same moment, so assigning localPort later leaves
         * localServer unchanged.
         */
        var localPort: String = ":$randomPort"
        var localServer: String = "http://127.0.0.1$localPort"

        var currentDevice: AccountDevicesSummary = AccountDevicesSummary.getDefaultInstance()

        var security: Security = Security()
        var settings: Preferences = Preferences

        var dashboard: DashboardRepository = DashboardRepository()
        var account: AccountRepository = AccountRepository()
        var profile: ProfileRepository = ProfileRepository()

        var liveTV: LiveTVRepository = LiveTVRepository()
        var liveEpg: LiveEpgRepository = LiveEpgRepository()
        var movies: MovieRepository = MovieRepository()
        var series: SerieRepository = SerieRepository()
        var search: SearchRepository = SearchRepository()

        var accountService = AccountService()
        /**
         * These cache clients stay null until start assigns them from the manager channel.
         */
        var cacheService: CacheServiceClient? = null
        var cacheLiveService: CacheLiveService? = null
        var cacheMovieService: CacheMovieService? = null
        var cacheSerieService: CacheSerieService? = null
        var baseContext: Context? = null
        var store: BoxStore? = null

        // The completion of start, handed in by the app
        var startCompletion: () -> Unit = {}




        fun clearCacheAll(baseContext: Context) {
            ObjectBox.boxStore.removeAllObjects()
        }

        /**
         * Only content, favorites and watched boxes are emptied, while dnsResolve keeps its
         * entries. clearCacheAll, by contrast, wipes the whole store, including the addresses
         * start falls back on when resolving fails.
         */
        fun clearCacheContent() {

            with(ObjectBox) {
                dashboardLine.removeAll()
                dashboardRow.removeAll()

                liveTv.removeAll()
                liveTvGroups.removeAll()
                liveTvQualities.removeAll()
                liveTvEpg.removeAll()

                movieGroups.removeAll()
                movies.removeAll()
                movieCasts.removeAll()
                movieRecomendations.removeAll()
                movieSources.removeAll()

                serieGroups.removeAll()
                series.removeAll()
                serieSeason.removeAll()
                serieEpisode.removeAll()
                serieCasts.removeAll()
                serieRecomendations.removeAll()

                broadcasters.removeAll()
                vodPerson.removeAll()


                profileFavoriteMovies.removeAll()
                profileFavoriteSeries.removeAll()
                profileFavoriteChannels.removeAll()

                profileWatchedMovies.removeAll()
                profileWatchedSeries.removeAll()

            }
        }

        /**
         * Port 30540 is fixed, and the addresses come from start. If this is called before start,
         * the list is empty and the fallback's addresses[0] throws IndexOutOfBoundsException.
         */
        suspend fun accountConn(): ManagedChannel {
            return withContext(Dispatchers.IO) {
                connectToAvailableServer(accountRpcAddresses, 30540)
            }
        }

        /**
         * This mirrors accountConn, but with the manager address list and port 30505.
         */
        suspend fun managerConn(): ManagedChannel {
            return withContext(Dispatchers.IO) {
                connectToAvailableServer(managerRpcAddresses, 30505)
            }
        }

        /**
         * The blocking probe is moved onto the IO dispatcher, and the timeout defaults to 2000 in
         * whatever unit checkServerAvailableBlock uses.
         */
        private suspend fun checkServerAvailable(host: String, port: Int, timeout: Int = 2000): Boolean {
            return withContext(Dispatchers.IO) {
                checkServerAvailableBlock(host, port, timeout)
            }
        }

        /**
         * Addresses are tried in list order and the first one that passes the probe wins. For
         * example, with [a, b] where only b answers, the channel goes to b. An exception on one
         * address is logged and the loop moves on to the next.
         */
        suspend fun connectToAvailableServer(addresses: List<String>, port: Int): ManagedChannel {
            for (address in addresses) {
                try {
                    "Trying to connect to $address:$port".e()
                    if (checkServerAvailable(address, port)) return ManagedChannelBuilder.forAddress(address, port)
                        .usePlaintext()
                        .intercept(AccountInterceptor())
                        .maxInboundMessageSize(100 * 1024 * 1024)
                        .enableRetry()
                        .idleTimeout(10, TimeUnit.SECONDS)
                        .keepAliveWithoutCalls(true)
                        .keepAliveTime(30, TimeUnit.SECONDS)
                        .build()
                } catch (e: Exception) {
                    "Error connecting to $address:$port".e()
                }
            }

            // Fall back to the first address
            return ManagedChannelBuilder.forAddress(addresses[0], port)
                .usePlaintext()
                .intercept(AccountInterceptor())
                .maxInboundMessageSize(100 * 1024 * 1024)
                .idleTimeout(10, TimeUnit.SECONDS)
                .enableRetry()
                .keepAliveWithoutCalls(true)
                .keepAliveTime(30, TimeUnit.SECONDS)
                .build()
        }


        suspend fun start(context: Context, domain: String, domainPrefix: String) {
            withContext(Dispatchers.IO) {
                // The application context is stored rather than the one passed in, so the
                // reference is not tied to any activity's lifetime.
                baseContext = context.applicationContext

                // The store must exist before it is assigned below and before the dnsResolve
                // queries run.
                ObjectBox.init(context)

                "Initializing FlamingoSDK in port => $localPort".e()

                FingerprinterFactory.s(context).c(Fingerprinter.Version.V_5) { }

                this@Companion.domain = domain
                this@Companion.domainPrefix = domainPrefix
                store = ObjectBox.boxStore

               // A resolve failure is only logged, and start continues with whatever addresses the
               // store already holds.
               try {
                   val domainService = DomainServices(domain)
                   domainService.resolveDomains()
               }catch (e: Exception) {
                   "Error resolving $domain, using the stored addresses: ${e.message}".e()
               }

                // For domain d, the lookups use the hostnames "manager." + d and "acc." + d. A
                // missing row makes the !! throw, and that failure is rethrown as
                // IllegalStateException so that start ends here.
                try {
                    managerRpcAddresses = ObjectBox
                        .dnsResolve.query(DnsResolve_.hostname.equal("manager.$domain")).build().findFirst()?.addresses!!
                    accountRpcAddresses = ObjectBox
                        .dnsResolve.query(DnsResolve_.hostname.equal("acc.$domain")).build().findFirst()?.addresses!!
                } catch (e: Exception) {
                    throw IllegalStateException("No stored address for manager.$domain or acc.$domain", e)
                }

                // The channels are opened only after both address lists are set, because
                // accountConn and managerConn read those lists.
                val accountRpcClient = accountConn()
                val managerRpcClient = managerConn()

                // All four account clients share the single account channel.
                accountService.auth = AuthServiceClient(accountRpcClient)
                accountService.favorites = FavoritesServiceClient(accountRpcClient)
                accountService.histories = HistoryServiceClient(accountRpcClient)
                accountService.settings = SettingsServiceClient(accountRpcClient)

                cacheService = CacheServiceClient(managerRpcClient)
                cacheLiveService = CacheLiveService(managerRpcClient)
                cacheMovieService = CacheMovieService(managerRpcClient)
                cacheSerieService = CacheSerieService(managerRpcClient)

                // isTv becomes true only when the option exists and its value is exactly "tv". A
                // null option sets it to false.
                val deviceType = account.getOption("OPTION_DEVICE_TYPE")
                isTv = deviceType?.value == "tv"

                currentToken = account.getAccount().token

                // The callback runs last, still on the IO dispatcher, after the token and device
                // type are set.
                startCompletion()
            }
        }

        fun rebaseDB() {
        }
    }
}
