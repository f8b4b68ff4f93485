/*
 * Tests the Android helpers under Robolectric. The update check and the download go through a
 * local DNS-over-HTTPS server and a local update server that serves files from a folder. The view
 * and format helpers are checked against fixed values, the current fragment is read from a
 * navigation host, and the native library loader is tried with and without a compiled library.
 * Each test gets fresh servers from startStandIns, and stopStandIns shuts them down.
 */
package org.veltevio.android.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavGraph
import androidx.navigation.NavGraphNavigator
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import java.io.File
import java.io.IOException
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.veltevio.FlamingoTestRunner
import org.veltevio.android.R
import org.veltevio.stubs.DohServer
import org.veltevio.stubs.UpdateServer

@RunWith(FlamingoTestRunner::class)
class AndroidUtilsTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var root: File
    private lateinit var doh: DohServer
    private lateinit var updates: UpdateServer

    @Before
    fun startStandIns() {
        // The update server serves the files under this folder, so a test publishes something by
        // writing a file here.
        root = File(context.filesDir, "updates").apply { mkdirs() }
        // updates.example resolves to the loopback address, so release URLs on port 18080 reach
        // the local update server.
        doh = DohServer(mutableMapOf("updates.example" to "127.0.0.1")).start()
        updates = UpdateServer(root).start()
    }

    @After
    fun stopStandIns() {
        doh.stop()
        updates.stop()
    }

    @Test
    fun releaseIsReadFromTheUpdateServerAndAFailedAnswerIsAnError() = runBlocking {
        // The release file exists only for the first read; after it is deleted, the second call
        // must throw IOException.
        File(root, "release.json").writeText("""{"version":"1.2.0","date":"2026-12-01","url":"http://updates.example:18080/app.apk"}""")

        val release = InAppUpdater.getReleaseUpdate()

        assertEquals(AwsS3.Release("1.2.0", "2026-12-01", "http://updates.example:18080/app.apk"), release)
        File(root, "release.json").delete()
        // runBlocking is nested because assertThrows takes a plain lambda, not a suspending one.
        assertThrows(IOException::class.java) { runBlocking { InAppUpdater.getReleaseUpdate() } }
        // Ends the block with Unit because runBlocking returns its last expression and JUnit needs
        // a void test method.
        Unit
    }

    @Test
    fun apkIsDownloadedWithProgressAndInstalledThroughTheFileProvider() = runBlocking {
        // Android sets java.io.tmpdir to the app's cache folder
        System.setProperty("java.io.tmpdir", context.cacheDir.path)
        // An older update file in the cache folder must be gone after the download.
        val old = File(context.cacheDir, "update_1.0.0.apk").apply { writeText("old") }
        // The values wrap at 256, and 20000 bytes is enough for more than one progress report.
        val bytes = ByteArray(20000) { it.toByte() }
        File(root, "app.apk").writeBytes(bytes)
        val progress = mutableListOf<Double>()

        val apk = InAppUpdater.downloadApk(context, AwsS3.Release("1.2.0", "", "http://updates.example:18080/app.apk")) { downloaded, total, percent ->
            assertEquals(bytes.size.toLong(), total)
            assertTrue(downloaded <= total)
            progress.add(percent)
        }

        assertFalse(old.exists())
        assertArrayEquals(bytes, apk.readBytes())
        // The last report must be exactly 100.0, with no tolerance, and there must be more than
        // one report, so progress comes in steps.
        assertEquals(100.0, progress.last(), 0.0)
        assertTrue(progress.size > 1)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Install must start a view intent whose data is a file-provider content URI for the file
        // name, not the file URI passed in, with read permission granted.
        InAppUpdater.installApk(activity, Uri.fromFile(apk))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.ninety.flmgo.android.provider/updates/update_1.2.0.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun viewHelpers() {
        val text = TextView(context)
        text.visibility = View.GONE
        // 5400 seconds is 90 minutes, shown as 1h 30min, and the call also makes the gone view
        // visible; 300 seconds gives 0h 05min, with the minutes padded to two digits.
        text.setRuntimeText(5400)
        assertEquals("1h 30min", text.text.toString())
        assertTrue(text.visibility == View.VISIBLE)
        text.setRuntimeText(300)
        assertEquals("0h 05min", text.text.toString())

        val zone = TimeZone.getDefault()
        // 3600 seconds is 01:00 UTC, which in the Sao Paulo zone falls three hours earlier on the
        // previous day; expecting 01:00 shows the helper formats in UTC whatever the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"))
        assertEquals("01-01-1970 01:00", formatEpochSeconds(3600, "dd-MM-yyyy HH:mm"))
        // Restores the default zone so that later tests in the same JVM see the original one.
        TimeZone.setDefault(zone)

        // Each rating maps to one drawable, and an unknown rating falls back to the same drawable
        // as NR.
        val certificates = mapOf(
            "G" to R.drawable.certificate_10, "12" to R.drawable.certificate_12, "PG-13" to R.drawable.certificate_14,
            "R" to R.drawable.certificate_16, "18" to R.drawable.certificate_18, "NR" to R.drawable.certificate_l,
            "unknown" to R.drawable.certificate_l
        )
        // The rating is the assertion message, so a failure names the rating that broke.
        certificates.forEach { (rating, drawable) -> assertEquals(rating, drawable, getCertificateDrawable(rating)) }
        // Also checks that each drawable resolves from the generated resources.
        certificates.values.forEach { assertTrue(context.getDrawable(it) != null) }

        // dpToPx scales by the context's display density; dpToPxSystem is expected to return 10
        // for 10 in this setup.
        assertEquals((10 * context.resources.displayMetrics.density).toInt(), context.dpToPx(10))
        assertEquals(10, dpToPxSystem(10))
    }

    @Test
    fun currentFragmentIsTheNavigationHostsFirstChild() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.setContentView(FrameLayout(activity).apply { id = R.id.nav_main_fragment })
        val host = NavHostFragment()
        // commitNow adds the host at once, so its navController is ready on the next line.
        activity.supportFragmentManager.beginTransaction().add(R.id.nav_main_fragment, host).commitNow()
        val provider = host.navController.navigatorProvider
        // A one-destination graph that starts at a plain Fragment, so setting it adds exactly one
        // child fragment.
        val graph = NavGraph(provider.getNavigator(NavGraphNavigator::class.java))
        graph.addDestination(provider.getNavigator(FragmentNavigator::class.java).createDestination().apply {
            id = 1
            setClassName(Fragment::class.java.name)
        })
        graph.setStartDestination(1)
        host.navController.graph = graph
        // Runs the pending navigation, so the child fragment exists before it is read.
        host.childFragmentManager.executePendingTransactions()

        // The cast to Context makes the test go through asFragmentActivity instead of using the
        // activity directly.
        val current = (activity as Context).asFragmentActivity().getCurrentFragment()

        // The result must be the very instance that is the host's first child, not just another
        // object of the same class.
        assertSame(host.childFragmentManager.fragments.first(), current)
        assertEquals(Fragment::class.java, current!!.javaClass)
    }

    @Test
    fun nativeLibraryLoadsOnlyFromAFileInACandidateFolder() {
        // Android sets the folder of the app's packaged native libraries
        context.applicationInfo.nativeLibraryDir = File(context.filesDir.parentFile, "lib").path
        // With the library folder pointing where no library exists, loading must return false
        // rather than throw.
        assertFalse(GoLibraryInitializer.loadNativeLibrary(context))

        val folder = File(context.filesDir, "app_libs").apply { mkdirs() }
        // gcc compiles a small shared library from source read on stdin into app_libs, so this
        // test needs gcc on the path.
        val process = ProcessBuilder("gcc", "-shared", "-fPIC", "-x", "c", "-", "-o", File(folder, "libgojni.so").path)
            .redirectErrorStream(true).start()
        // Closing the stream ends the source, which lets gcc finish.
        process.outputStream.use { it.write("int gojni_version(void) { return 1; }\n".toByteArray()) }
        // gcc's merged output becomes the failure message if it exits non-zero.
        assertEquals(process.inputStream.bufferedReader().readText(), 0, process.waitFor())

        // The same call must now find the file in app_libs and return true.
        assertTrue(GoLibraryInitializer.loadNativeLibrary(context))
    }
}
