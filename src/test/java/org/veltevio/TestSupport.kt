/*
 * Gives the tests a Robolectric runner, a base class that opens and removes the SDK's store around
 * each test, and a helper that builds protobuf timestamps. StoreTest resets the SDK's shared state
 * before opening the store, so every test starts from the same point. When the native library
 * can't load, the test is skipped rather than failed.
 */
package org.veltevio

import android.content.Context
import com.google.protobuf.Timestamp
import org.junit.After
import org.junit.Assume.assumeNoException
import org.junit.Before
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.veltevio.flamingosdk.FlamingoSDK
import org.veltevio.flamingosdk.db.ObjectBox
import org.veltevio.flamingosdk.models.Preferences
import org.veltevio.flamingosdk.repository.DashboardRepository

/**
 * ObjectBox's native library loads once per JVM, so io.objectbox stays with the system class loader
 * instead of each Robolectric sandbox.
 */
class FlamingoTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    /**
     * Starts from Robolectric's own configuration and only adds the package exclusion.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("io.objectbox")
            .build()
}

/** Opens the SDK's store for each test, with the SDK's state as after a fresh start. */
@RunWith(FlamingoTestRunner::class)
abstract class StoreTest {
    val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Set only after init succeeds, so closeStore does nothing for a test that was skipped.
     */
    private var opened = false

    @Before
    fun openStore() {
        FlamingoSDK.currentProfile = null
        FlamingoSDK.dashboard = DashboardRepository()
        Preferences.liveTv.showAdults = false
        try {
            ObjectBox.init(context)
            opened = true
        } catch (e: LinkageError) {
            // objectbox-linux is served for x86_64 only; objectbox-linux-arm64 is not served
            assumeNoException("ObjectBox's native library does not load on ${System.getProperty("os.arch")}", e)
        }
    }

    @After
    fun closeStore() {
        if (!opened) return
        // The store is closed before deleteAllFiles, which needs a closed store, so the next test
        // opens an empty one.
        ObjectBox.boxStore.close()
        ObjectBox.boxStore.deleteAllFiles()
    }
}

/**
 * Sets only the seconds and leaves nanos at 0; timestamp(3600) is one hour after the epoch.
 */
fun timestamp(seconds: Long): Timestamp = Timestamp.newBuilder().setSeconds(seconds).build()
