/*
 * Starts MainActivity under Robolectric against the local LotteryServer and checks the home list.
 * It verifies the order of the adverts and the message, checks that the update row asks the server
 * again, and then writes every text in the window and a PNG of it to target/start. The server
 * starts once for the class, before any activity exists. Every wait goes through
 * TestServer.waitFor, which idles the main looper between polls.
 */
package uk.co.solrinex.multiapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.data.local.prefs.AppPreferences
import uk.co.solrinex.multiapp.ui.main.MainActivity

/** The app's start; it also writes what the first screen shows to target/start/ (home.txt, home.png). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            TestServer.start()
        }
    }

    /**
     * Depth-first walk that collects TextView texts in child order. TextView is tested before
     * ViewGroup, and other leaf views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    @Test
    fun startFetchesHelloAndShowsHome() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.homeRecycler)
        // The "Pick 3" result row only appears once the start-up fetch has filled the list.
        TestServer.waitFor { texts(recycler).contains("Pick 3") }
        val shown = texts(recycler)
        // Slot 1 goes on top and, with one result, slot 3 after the adverts; then the message leads.
        assertEquals(listOf("Advert: https://example.com/ad1.png", "Advert: https://example.com/ad3.png", "Welcome to the results"), shown.take(3))
        // RecyclerView only lays out rows near the screen, so the list is scrolled to its end
        // before the footer text can be read.
        recycler.scrollToPosition(recycler.adapter!!.itemCount - 1)
        TestServer.waitFor { texts(recycler).last() == "Check for updates" }
        // The update check asks the server again.
        val updated = AppPreferences.lastUpdated
        activity.findViewById<View>(R.id.updateCheck).performClick()
        TestServer.waitFor { AppPreferences.lastUpdated != updated }
        recycler.scrollToPosition(0)
        // After the refresh, the top of the list must show the same first text as before.
        TestServer.waitFor { texts(recycler).first() == shown.first() }

        val out = File("target/start").apply { mkdirs() }
        File(out, "home.txt").writeText(texts(activity.window.decorView).joinToString("\n"))
        val decor = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode on the class makes
        // draw produce real pixels.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File(out, "home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
