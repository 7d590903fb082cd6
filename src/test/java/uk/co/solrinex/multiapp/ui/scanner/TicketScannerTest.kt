/*
 * Runs the ticket scanner with camera permission denied and feeds it camera frames built in the
 * test. ZXing draws a QR code of a ticket URL into the Y plane of a dynamic-proxy ImageProxy. A
 * QRImageAnalyzer wired to the fragment's QRCodeRead decodes it on its own thread. The app then
 * opens the result fragment, and the tests inspect that view model's result list and the visible
 * texts. Cases covered are the denied message, a ticket winning in one of two draws, a stale key,
 * and an unknown lottery or non-ticket text giving an empty result.
 */
package uk.co.solrinex.multiapp.ui.scanner

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.camera.core.ImageProxy
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.TestServer
import uk.co.solrinex.multiapp.data.local.prefs.AppPreferences
import uk.co.solrinex.multiapp.ui.main.MainActivity
import uk.co.solrinex.multiapp.ui.scanner.result.TicketScannerResultFragment
import uk.co.solrinex.multiapp.ui.scanner.result.TicketScannerResultViewModel

/** Jobs 8 and 9: the scanner (no camera permission here) and a QR code read from a camera frame to its checked result. */
@RunWith(RobolectricTestRunner::class)
class TicketScannerTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            TestServer.start()
        }
    }

    /**
     * A Pick 3 ticket for draws 1001 and 1002; the existing comments and result checks below read
     * its lines from this query.
     */
    private val ticket = "http://127.0.0.1/ticket?lottery=5&draws=1001,1002&lines=4,7,2+9;1,2,3;AB12"
    /**
     * Set when the analyzer closes a frame, and reset by each call to frame().
     */
    private var closed = false

    /**
     * Visible texts under a view, depth first; a hidden TextView contributes nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.isShown) listOf(view.text.toString()) else listOf()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    private fun startApp(): MainActivity {
        // Denied before the activity is built, so the scanner starts without camera permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity ->
            TestServer.waitFor { texts(activity.window.decorView).contains("Pick 3") }
        }
    }

    private fun current(activity: MainActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment).childFragmentManager.primaryNavigationFragment

    private fun openScanner(activity: MainActivity): TicketScannerFragment {
        activity.findViewById<Button>(R.id.tabScanner).performClick()
        TestServer.waitFor { current(activity) is TicketScannerFragment }
        return current(activity) as TicketScannerFragment
    }

    /** A camera frame whose Y plane holds a QR code of text. */
    private fun frame(text: String): ImageProxy {
        closed = false
        // A 240 by 240 module matrix. Set modules become byte 0, which is black in the luma plane,
        // and the rest become -1, byte 255, which is white.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        // Row-major order: index it maps to column it % width and row it / width.
        val y = ByteBuffer.wrap(ByteArray(m.width * m.height) { if (m[it % m.width, it / m.width]) 0 else -1 })
        // Only getBuffer and getRowStride matter; every other plane method, pixel stride included,
        // answers 1.
        val plane = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy.PlaneProxy::class.java)) { _, f, _ ->
            when (f.name) { "getBuffer" -> y; "getRowStride" -> m.width; else -> 1 }
        }
        // Methods not named here return null, and a call to close records that the analyzer
        // released the frame.
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, f, _ ->
            when (f.name) { "getPlanes" -> arrayOf(plane as ImageProxy.PlaneProxy); "getWidth" -> m.width; "getHeight" -> m.height; else -> { if (f.name == "close") closed = true; null } }
        } as ImageProxy
    }

    /**
     * Opens the scanner and gives a frame holding url to an analyzer built as the fragment builds it,
     * on a camera thread; returns the result's vm once the check answered. One scan per activity: a
     * permission request is never answered here, and the next one would get the empty answer.
     */
    private fun scan(activity: MainActivity, url: String): TicketScannerResultViewModel {
        val scanner = openScanner(activity)
        // Analyzed on a new thread, as a camera executor would do it, then joined so the QR
        // callback has run before the checks.
        Thread { QRImageAnalyzer { scanner.QRCodeRead(it) }.analyze(frame(url)) }.apply { start(); join() }
        // The analyzer has to close the frame it was given.
        assertTrue(closed)
        TestServer.waitFor { current(activity) is TicketScannerResultFragment }
        val vm = ViewModelProvider(current(activity)!!)[TicketScannerResultViewModel::class.java]
        TestServer.waitFor { vm.result.value != null }
        // Lets posted UI work run so the result rows are drawn.
        shadowOf(Looper.getMainLooper()).idle()
        return vm
    }

    @Test
    fun withoutCameraPermissionTheDeniedMessageShows() {
        val activity = startApp()
        val scanner = openScanner(activity)
        // Delivers a denial by direct call, since no permission request is answered under
        // Robolectric.
        scanner.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        val shown = texts(activity.window.decorView)
        assertTrue(shown.contains(activity.getString(R.string.scanner_cameraDeniedMessage)))
        assertFalse(shown.contains(activity.getString(R.string.scanner_howTo)))
    }

    @Test
    fun qrCodeInCameraFrameOpensItsCheckedResult() {
        val activity = startApp()
        val vm = scan(activity, ticket)
        // Draw numbers come back formatted with a thousands separator.
        assertEquals(listOf("1,001", "1,002"), vm.result.value!!.map { it.drawNumber })
        TestServer.waitFor { texts(activity.window.decorView).contains("3 numbers + Fireball matched — $1,000") }
        val shown = texts(activity.window.decorView)
        // Only one draw wins, so the winner label appears once.
        assertEquals(1, shown.count { it == "Winner!" })
        assertTrue(shown.containsAll(listOf("Advert: https://example.com/ad1.png", "Draw 1,001", "A", "4", "9", "A B 1 2")))
        // Line B (1,2,3) against draw 1001 (4,7,2): only the 2 is marked.
        val lines = activity.findViewById<RecyclerView>(R.id.scanResultRecycler).findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<ViewGroup>(R.id.scanResultLines)
        val balls = (lines.getChildAt(1) as ViewGroup).findViewById<ViewGroup>(R.id.lineBalls)
        // Alpha 1 marks a matched ball and 0.35 an unmatched one.
        assertEquals(listOf(0.35f, 1f, 0.35f), (0 until balls.childCount).map { balls.getChildAt(it).alpha })
    }

    @Test
    fun staleKeyRefreshesHelloOnceAndFailuresGiveAnEmptyResult() {
        val activity = startApp()
        // An invalid key makes the first request fail, so the hello refresh runs before the retry.
        AppPreferences.key = "stale"
        assertEquals(2, scan(activity, ticket).result.value!!.size)
        // The refresh stored a new key.
        assertNotEquals("stale", AppPreferences.key)
        // Lottery 99 is unknown, so the result is empty; a new activity is used because scan()
        // allows one scan per activity.
        assertEquals(listOf<Any>(), scan(startApp(), "http://127.0.0.1/ticket?lottery=99&draws=1001&lines=1,2,3").result.value)
        val last = startApp()
        // Text that is not a ticket URL also gives an empty result.
        assertEquals(listOf<Any>(), scan(last, "no ticket here").result.value)
        // The result screen then shows no rows.
        assertEquals(0, last.findViewById<RecyclerView>(R.id.scanResultRecycler).adapter!!.itemCount)
    }
}
