/*
 * Runs the checker screen end to end. Tickets are stored in Room and MainActivity starts against
 * the local server; the test then reads which balls are marked, which prizes show and which rows
 * are flagged as outside the draw's days, while stepping back through draws, opening the prize
 * breakdown and editing. Rows are found by walking the window's views for a shown ticketName, and
 * ball marks by comparing background drawables. The last test calls the prize helpers directly
 * with a fixed prize table.
 */
package uk.co.solrinex.multiapp.ui.checker

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.LotteryResultsApp
import uk.co.solrinex.multiapp.TestServer
import uk.co.solrinex.multiapp.data.local.db.entities.PrizeEntity
import uk.co.solrinex.multiapp.data.model.items.BallItem
import uk.co.solrinex.multiapp.data.model.items.UserTicketItem
import uk.co.solrinex.multiapp.data.model.lottery.Lottery
import uk.co.solrinex.multiapp.data.model.lottery.PrizeMatchConfig
import uk.co.solrinex.multiapp.ui.main.MainActivity
import uk.co.solrinex.multiapp.util.getCorrespondingPrize
import uk.co.solrinex.multiapp.util.getPrizeMatchConfig

/** The checker from the app's start against the server's draws 1001 (Fri), 1002 (Sat) and 1003 (Sun). */
@RunWith(RobolectricTestRunner::class)
class CheckerTest {
    private val pick3 = Lottery.Pick3
    /**
     * Days run 1 to 7; a ticket with all seven plays every draw.
     */
    private val everyDay = (1..7).toList()
    /**
     * A getter, so each use fetches the application of the test that is running.
     */
    private val app get() = ApplicationProvider.getApplicationContext<LotteryResultsApp>()

    @Before
    fun setUp() {
        TestServer.start()
        // Without UTC, the host's time zone could move a draw to another weekday and change which
        // tickets count as valid for it.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")) // the draws' days as the server means them
    }

    private fun balls(vararg values: String) = values.map { BallItem.UserTicket(it, 1, pick3) }

    /**
     * Flattens the tree depth-first and includes the root itself.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf()

    /**
     * The row is the parent of the first shown ticketName with that text; the isShown test skips
     * hidden copies. Returns null when no such row is on screen.
     */
    private fun row(root: View, name: String) = views(root).firstOrNull { it.id == R.id.ticketName && it.isShown && (it as TextView).text == name }?.parent as View?

    private fun prize(root: View, name: String) = row(root, name)?.findViewById<TextView>(R.id.ticketPrize)?.let { if (it.isShown) it.text.toString() else "" }

    private fun matched(row: View): List<Boolean> {
        val match = ContextCompat.getDrawable(app, R.drawable.ball_match)!!.constantState
        // drop(1) skips the ticketBalls container, which views lists first. Each getDrawable call
        // makes a new Drawable, so the backgrounds are compared by their shared constantState.
        return views(row.findViewById(R.id.ticketBalls)).drop(1).map { it.background.constantState == match }
    }

    /**
     * The checker is opened by clicking its tab after a full activity setup.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        it.findViewById<View>(R.id.tabChecker).performClick()
    }

    @Test
    fun checkerMarksAndPricesTicketsFromTheStart() {
        val tickets = app.appComponent.ticketRepository()
        runBlocking {
            tickets.addTicket(5, "Every day", balls("6", "1", "9"), false, everyDay, listOf())
            // Days 2..7 leave out day 1. Because this ticket is flagged invalid on draw 1003, a
            // Sunday, day 1 is Sunday.
            tickets.addTicket(5, "Not Sunday", balls("6", "1", "9"), false, (2..7).toList(), listOf())
            // These two tickets have the same balls; only "Fireball" plays the fireball option.
            tickets.addTicket(5, "Fireball", balls("4", "7", "9"), false, everyDay, listOf("fireball"))
            tickets.addTicket(5, "Plain", balls("4", "7", "9"), false, everyDay, listOf())
        }
        val activity = start()
        val root = activity.window.decorView
        // The newest draw, 1003 on Sunday: 6,1,9, Fireball 2.
        TestServer.waitFor { prize(root, "Every day") == "$500" }
        // On draw 1003, the balls 6,1,9 against 6,1,9 match all three: the 3+0 tier, $500.
        assertEquals(listOf(true, true, true), matched(row(root, "Every day")!!))
        assertEquals("", prize(root, "Not Sunday"))
        assertTrue(row(root, "Not Sunday")!!.findViewById<View>(R.id.invalidDate).isShown)
        assertTrue(!row(root, "Every day")!!.findViewById<View>(R.id.invalidDate).isShown)

        // Two draws back, 1001: 4,7,2, Fireball 9; the 9 counts as the Fireball only with its option.
        repeat(2) {
            root.findViewById<View>(R.id.previousResult).performClick()
            // The main looper's clock moves on two seconds after each click, so delayed work from
            // switching draws runs before the next click.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        // On draw 1001, with the option, 4,7,9 counts 4 and 7 as main and the 9 as the Fireball:
        // 2+1, $50.
        TestServer.waitFor { prize(root, "Fireball") == "$50" }
        // Without the option, the same 4,7,9 shows no prize, though all three balls are still
        // marked.
        assertEquals("", prize(root, "Plain"))
        assertEquals(listOf(true, true, true), matched(row(root, "Plain")!!))
        // On draw 1001, "Every day" (6,1,9) matches only its 9.
        assertEquals(listOf(false, false, true), matched(row(root, "Every day")!!))

        root.findViewById<View>(R.id.prizeBreakdown).performClick()
        TestServer.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val list = ShadowAlertDialog.getLatestAlertDialog().listView.adapter
        // The breakdown lists the tiers from highest to lowest, labelled main+bonus.
        assertEquals(listOf("3+1: $1,000", "3+0: $500", "2+1: $50", "2+0: Free ticket"), (0 until list.count).map { list.getItem(it).toString() })
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        // Edit mode: delete a ticket; a ticket saved by the ball selection shows its change.
        root.findViewById<View>(R.id.editButton).performClick()
        TestServer.waitFor { row(root, "Plain")?.findViewById<View>(R.id.delete)?.isShown == true }
        row(root, "Plain")!!.findViewById<View>(R.id.delete).performClick()
        TestServer.waitFor { row(root, "Plain") == null }
        // The deletion reaches the repository, and the remaining tickets keep their insertion
        // order.
        assertEquals(listOf("Every day", "Not Sunday", "Fireball"), runBlocking { tickets.getCheckerTickets() }.map { it.name })
        // The model is taken from the activity's ViewModelStore.
        val shared = ViewModelProvider(activity)[SharedViewModel::class.java]
        val id = shared.tickets.value!!.first { it.name == "Not Sunday" }.id
        runBlocking { shared.updateTicket(id, "Sundays too", balls("6", "1", "9"), everyDay, listOf()) }
        // The second click on the edit button takes the screen back out of edit mode.
        root.findViewById<View>(R.id.editButton).performClick()
        TestServer.waitFor { prize(root, "Sundays too") == "$500" }
        // The screen is back on draw 1003, where 6,1,9 is 3+0 again.
        assertEquals("$500", prize(root, "Every day")) // back on 1003, though its 9 was the Fireball on 1001
        // Only the new name is shown for the edited ticket.
        assertNull(row(root, "Not Sunday"))
    }

    @Test
    fun quickCheckShowsOnlyTheSelectedTicket() {
        runBlocking { app.appComponent.ticketRepository().addTicket(5, "Stored", balls("6", "1", "9"), false, everyDay, listOf()) }
        val activity = start()
        val shared = ViewModelProvider(activity)[SharedViewModel::class.java]
        // The quick-check ticket is set in memory with id 0 and is never stored; its balls start
        // unmatched.
        shared.selectedTicket = UserTicketItem.Checker(0, "Quick", balls("6", "1", "2").map { BallItem.Match(false, false, it.value, 1, pick3) },
            lotteryId = 5, days = everyDay, ticketOptions = listOf("fireball"))
        // The quick-check flag and the lottery reach the checker through the navigation arguments.
        activity.findViewById<View>(R.id.navHost).findNavController().navigate(R.id.checkerFragment,
            bundleOf(activity.getString(R.string.argument_quick_check) to true, activity.getString(R.string.argument_lottery) to pick3))
        val root = activity.window.decorView
        // On draw 1003, the balls 6,1,2 match 6 and 1 as main and the 2 as the Fireball: 2+1, $50.
        TestServer.waitFor { prize(root, "Quick") == "$50" } // 6,1 and the Fireball 2 of draw 1003
        // The stored ticket is left out of a quick check.
        assertNull(row(root, "Stored"))
    }

    @Test
    fun prizeRules() {
        // Main balls use set 1 and bonus balls set 3. The 2+1 result below shows that set 3 is
        // Pick3's bonus set.
        fun match(main: Int, bonus: Int) = List(main) { BallItem.Match(true, false, "$it", 1, pick3) } + List(bonus) { BallItem.Match(true, false, "9", 3, pick3) }
        assertEquals(PrizeMatchConfig(2, 1), getPrizeMatchConfig(match(2, 1), pick3, false, listOf("fireball")))
        // The 2+1 tier comes only from the fireball option, so without the option there is no
        // tier.
        assertNull(getPrizeMatchConfig(match(2, 1), pick3, false, listOf()))
        assertEquals(PrizeMatchConfig(3), getPrizeMatchConfig(match(3, 0), pick3, false, listOf()))
        val prizes = listOf(PrizeEntity(1, 1, 3, 0, 500.0, "USD", null), PrizeEntity(2, 1, 2, 1, 50.0, "USD", null))
        // The prize is multiplied: 500 × 3 = 1500.
        assertEquals(1500.0, getCorrespondingPrize(PrizeMatchConfig(3), prizes, true, 3, listOf())!!.amount)
        // Prize id 1 is on the exclusion list, so it stays at 500.
        assertEquals(500.0, getCorrespondingPrize(PrizeMatchConfig(3), prizes, true, 3, listOf(1))!!.amount)
        // With multiplyPrize false, the multiplier value is ignored.
        assertEquals(500.0, getCorrespondingPrize(PrizeMatchConfig(3), prizes, false, 3, listOf())!!.amount)
        // No prize has 2 main and 0 bonus matches, so the result is null.
        assertNull(getCorrespondingPrize(PrizeMatchConfig(2), prizes, false, null, listOf()))
    }
}
