/*
 * Drives the real MainActivity under Robolectric through the checker's ball selection screen. Each
 * test opens the screen from the checker, taps balls by their shown text, toggles day and option
 * rows, names and saves, then reads the result back through SharedViewModel.loadData. Helpers find
 * views by walking the view tree. Loading and saving run off the main thread, so steps wait either
 * by idling the main looper or by polling with TestServer.waitFor. A fresh activity is built
 * before each test, while the server is started once for the class.
 */
package uk.co.solrinex.multiapp.ui.checker.ballselection

import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.LotteryResultsApp
import uk.co.solrinex.multiapp.TestServer
import uk.co.solrinex.multiapp.data.model.items.UserTicketItem
import uk.co.solrinex.multiapp.ui.checker.SharedViewModel
import uk.co.solrinex.multiapp.ui.main.MainActivity

/** Adding, editing and quick-checking a Pick 3 ticket on the ball selection screen, from the checker. */
@RunWith(RobolectricTestRunner::class)
class BallSelectionTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            // Started once, before any activity in this class is built; every test's activity
            // loads its data from it.
            TestServer.start()
        }
    }

    private lateinit var activity: MainActivity
    /**
     * Looked up on each access, so it always resolves the activity-scoped instance of the activity
     * built for the current test.
     */
    private val shared get() = ViewModelProvider(activity)[SharedViewModel::class.java]
    /**
     * Recomputed on each access, so it follows the nav host of the current activity rather than
     * one captured earlier.
     */
    private val nav get() = (activity.supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment).navController
    private val save get() = activity.findViewById<TextView>(R.id.saveTicket)
    private val name get() = activity.findViewById<EditText>(R.id.ticketName)

    @Before
    fun start() {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before a test touches them.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Runs the tasks now due on the main looper, so UI work posted by a click takes effect before
     * the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Depth-first list of a view and all its descendants, the view itself first; a view that is
     * not a group contributes only itself.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf()
    /**
     * isShown also requires every ancestor to be visible, so text in hidden rows of the checker
     * list does not count.
     */
    private fun checkerShows(text: String) = views(activity.findViewById(R.id.checkerRecycler)).any { it is TextView && it.isShown && it.text == text }

    /** Opens the ball selection from the checker's button. */
    private fun open(button: Int = R.id.addTicketButton) {
        // Switches tab only when not already on the checker, so this works both from a fresh start
        // and after an earlier step returned to the checker.
        if (nav.currentDestination?.id != R.id.checkerFragment) activity.findViewById<View>(R.id.tabChecker).performClick()
        idle()
        activity.findViewById<View>(button).performClick()
        // The screen is ready once the adapter holds all 10 ball items; taps before that would
        // find no rows.
        TestServer.waitFor { balls().size == 10 }
    }

    /**
     * The main balls sit in a RecyclerView nested in the first row of the selection list, and the
     * result is null until that row is laid out.
     */
    private fun ballRecycler() = activity.findViewById<RecyclerView>(R.id.selectionRecycler).getChildAt(0)?.findViewById<RecyclerView>(R.id.mainBallRecycler)
    /**
     * Gives an empty list rather than null while the nested list or its adapter is missing, so
     * waitFor can poll it.
     */
    private fun balls() = (ballRecycler()?.adapter as BallSelectionAdapter?)?.items.orEmpty()
    private fun picked() = balls().filter { it.selected }.map { it.value }
    /**
     * Only children that are currently attached are included, and each one is cast to T.
     */
    private inline fun <reified T> rows(r: RecyclerView) = (0 until r.childCount).map { r.getChildAt(it) as T }
    /**
     * single fails the test unless exactly one day box carries that label.
     */
    private fun day(d: String) = rows<CheckBox>(activity.findViewById(R.id.dayFiltersRecyclerView)).single { it.text == d }
    private fun fireball() = rows<Switch>(activity.findViewById(R.id.ticketOptionRecycler)).single()

    /**
     * Each tap is idled before the next one, so the adapter's selection state is updated between
     * taps.
     */
    private fun tap(vararg values: String) = values.forEach { v ->
        rows<TextView>(ballRecycler()!!).single { it.text == v }.performClick()
        idle()
    }

    /** The checker's tickets as TicketRepository.getCheckerTickets reads them back. */
    private fun stored(): List<UserTicketItem.Checker> {
        // Clearing the value first means the wait below can only be satisfied by this load, not by
        // a value left from an earlier one.
        shared.tickets.value = null
        shared.loadData()
        TestServer.waitFor { shared.tickets.value != null }
        return shared.tickets.value!!
    }

    /**
     * Picks 1, 2 and 3, clicks Sunday, turns the single option on, names the ticket and saves it,
     * then returns the only stored ticket.
     */
    private fun add(): UserTicketItem.Checker {
        open()
        tap("1", "2", "3")
        day("Sun").performClick()
        fireball().performClick()
        name.setText("Mine")
        save.performClick()
        idle()
        // Saving navigates back to the checker before the list has shown the new ticket.
        assertEquals(R.id.checkerFragment, nav.currentDestination?.id)
        TestServer.waitFor { checkerShows("Mine") }
        return stored().single()
    }

    @Test
    fun addStoresTicketWithNameDaysAndOptions() {
        val ticket = add()
        assertEquals("Mine", ticket.name)
        assertEquals(listOf("1", "2", "3"), ticket.balls.map { it.value })
        // Sunday was clicked in add(), so only 2 to 7 remain stored as day numbers.
        assertEquals((2..7).toList(), ticket.days)
        assertEquals(listOf("fireball"), ticket.ticketOptions)
    }

    @Test
    fun savingLeavesTheScreenWhileTheDatabaseIsBusy() {
        open()
        tap("1", "2", "3")
        name.setText("Busy")
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        var timedOut = false
        // Holds a Room transaction open on another thread, so the save's database write has to
        // wait until it ends.
        val busy = thread { (activity.application as LotteryResultsApp).appComponent.database().runInTransaction {
            held.countDown()
            // The 5-second wait would run out if the click blocked the main thread, because the
            // countDown on release below could then never run.
            timedOut = !release.await(5, TimeUnit.SECONDS)
        } }
        // Saves only once the transaction is known to be open.
        held.await()
        save.performClick() // returns without waiting for the write
        release.countDown()
        busy.join()
        assertFalse(timedOut)
        // The write lands after the transaction ends, so the checker shows the ticket only later.
        TestServer.waitFor { checkerShows("Busy") }
        assertEquals("Busy", stored().single().name)
    }

    @Test
    fun editShowsTicketAndSavingUpdatesIt() {
        val ticket = add()
        // Puts the checker list into edit mode; each row's edit control appears asynchronously.
        activity.findViewById<View>(R.id.editButton).performClick()
        TestServer.waitFor { views(activity.findViewById(R.id.checkerRecycler)).any { it.id == R.id.edit && it.isShown } }
        views(activity.findViewById(R.id.checkerRecycler)).first { it.id == R.id.edit && it.isShown }.performClick()
        TestServer.waitFor { balls().size == 10 }
        // The stored balls come back pre-selected on the edit screen.
        assertEquals(listOf("1", "2", "3"), picked())
        assertEquals("Editing Mine", activity.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Mine", name.text.toString())
        assertFalse(day("Sun").isChecked)
        assertTrue(day("Mon").isChecked && fireball().isChecked && save.isEnabled)
        // Tapping 3 frees a slot and 7 fills it, so 1, 2, 7 is saved.
        tap("3", "7")
        name.setText("")
        fireball().performClick()
        save.performClick()
        idle()
        val updated = stored().single()
        // The same id shows the edit updated the row, and single shows that no second ticket was
        // added.
        assertEquals(ticket.id, updated.id)
        // The name was cleared before saving, so it is stored as null.
        assertEquals(null, updated.name)
        assertEquals(listOf("1", "2", "7"), updated.balls.map { it.value })
        // Fireball was switched off before saving, so no options are stored.
        assertEquals(listOf<String>(), updated.ticketOptions)
    }

    @Test
    fun quickCheckProducesPickedTicket() {
        open(R.id.quickCheckButton)
        // Quick check opens the same screen, with the save button relabelled.
        assertEquals("Quick check", save.text.toString())
        tap("6", "1", "9")
        save.performClick()
        idle()
        // The quick-check screen checks the picked ticket against the newest draw (1003: 6, 1, 9).
        assertEquals(R.id.checkerFragment, nav.currentDestination?.id)
        // The checker is reached with quickCheck set in its navigation arguments.
        assertTrue(nav.currentBackStackEntry!!.arguments!!.getBoolean("quickCheck"))
        TestServer.waitFor { checkerShows("Pick 3 ticket") && checkerShows("$500") }
        // Picked as 6, 1, 9 but held as 1, 6, 9, in ascending order.
        assertEquals(listOf("1", "6", "9"), shared.selectedTicket!!.balls.map { it.value })
        // A quick check stores nothing.
        assertEquals(listOf<UserTicketItem.Checker>(), stored())
    }

    @Test
    fun saveIsEnabledOnlyWithEveryBallPicked() {
        open()
        assertFalse(save.isEnabled)
        tap("1", "2")
        assertFalse(save.isEnabled)
        tap("3")
        assertTrue(save.isEnabled)
        tap("4")
        assertEquals(listOf("1", "2", "3"), picked())
        tap("3")
        assertFalse(save.isEnabled)
        tap("4")
        assertTrue(save.isEnabled)
        activity.findViewById<TextView>(R.id.resetTicket).performClick()
        idle()
        assertFalse(save.isEnabled)
        assertEquals(listOf<String>(), picked())
    }
}
