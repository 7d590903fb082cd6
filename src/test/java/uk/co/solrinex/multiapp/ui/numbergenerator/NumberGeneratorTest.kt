/*
 * Exercises the number generator screen end to end and NumberGeneratorAdapter.generate on its own.
 * The screen test waits for the home list and switches tab. It generates once the spin time has
 * passed and checks the draw was kept as a generated ticket. It then sorts the balls with a swipe,
 * names the ticket through a dialog so it becomes a checker ticket, and reads it back in the
 * history. The unit test checks that every BallSet yields its quantity of distinct in-range
 * values, set by set. It also checks that the spinning stream emits true, then false after one
 * spin.
 */
package uk.co.solrinex.multiapp.ui.numbergenerator

import android.app.AlertDialog
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.LotteryResultsApp
import uk.co.solrinex.multiapp.TestServer
import uk.co.solrinex.multiapp.data.model.lottery.BallSet
import uk.co.solrinex.multiapp.data.model.lottery.Lottery
import uk.co.solrinex.multiapp.ui.main.MainActivity

@RunWith(RobolectricTestRunner::class)
class NumberGeneratorTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            TestServer.start()
        }
    }

    /**
     * Advances the paused main looper's clock past the spin duration plus a 100 ms margin, so the
     * delayed end of the spin runs.
     */
    private fun spin() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NumberGeneratorAdapter.SPIN_MILLIS + 100))

    @Test
    fun generateKeepSortSaveAndViewHistory() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val repo = (activity.application as LotteryResultsApp).appComponent.ticketRepository()
        // More than one home item means the lotteries have loaded before the generator tab reads
        // them.
        TestServer.waitFor { (activity.findViewById<RecyclerView>(R.id.homeRecycler).adapter?.itemCount ?: 0) > 1 }
        activity.findViewById<Button>(R.id.tabGenerator).performClick()
        val recycler = { activity.findViewById<RecyclerView>(R.id.ballRecycler) }
        val shown = { (0 until recycler().childCount).map { (recycler().getChildAt(it) as TextView).text.toString() } }
        // Pick 3 generates its 3 main balls; the drawn Fireball is not generated.
        TestServer.waitFor { shown() == listOf("?", "?", "?") }
        val countdown = activity.findViewById<LinearLayout>(R.id.drawCountdown)
        assertTrue((0 until countdown.childCount).map { (countdown.getChildAt(it) as TextView).text.toString() }
            .containsAll(listOf("Next jackpot: $1,000", "Buy tickets")))

        activity.findViewById<Button>(R.id.generate).performClick()
        spin()
        // Each ball shows ? until the spin ends and a number replaces it.
        TestServer.waitFor { shown().none { it == "?" } }
        val values = shown().map { it.toInt() }
        assertTrue(values.all { it in 0..9 } && values.distinct().size == 3)
        val generator = activity.supportFragmentManager.findFragmentById(R.id.navHost)!!.childFragmentManager.primaryNavigationFragment as NumberGeneratorFragment
        // The id stays 0 until the generated ticket has been stored.
        TestServer.waitFor { generator.generatedTicketId != 0L }
        // Exactly one generated Pick 3 ticket exists, and it holds the values just shown.
        val kept = runBlocking { repo.getGeneratedTickets(Lottery.Pick3.id) }.single()
        assertEquals(generator.generatedTicketId, kept.id)
        assertEquals(values, kept.balls.map { it.value!!.toInt() })

        val swipe = activity.findViewById<View>(R.id.swipeToSort)
        // Events at x = 0, 150 and 300, 10 ms apart (times 0, 10 and 20), make a down, move and up
        // swipe from left to right.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { i, action ->
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, i * 10L, action, i * 150f, 10f, 0))
        }
        // After the swipe, the handle is gone and the balls show in ascending order.
        TestServer.waitFor { swipe.visibility == View.GONE && shown() == values.sorted().map { "$it" } }

        activity.findViewById<Button>(R.id.save).performClick()
        // The save dialog's content view is a single EditText for the name.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText("Lucky")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Saving turns the kept ticket into a checker ticket with the same id and the given name.
        TestServer.waitFor { runBlocking { repo.getCheckerTickets() }.any { it.id == kept.id && it.name == "Lucky" } }

        activity.findViewById<Button>(R.id.viewHistory).performClick()
        TestServer.waitFor { activity.findViewById<LinearLayout>(R.id.historyList)?.childCount == 1 }
        val row = activity.findViewById<LinearLayout>(R.id.historyList).getChildAt(0) as TextView
        // A history row is the name, two spaces, then the balls in the order they were generated,
        // not the sorted order.
        assertEquals("Lucky  " + values.joinToString(" "), row.text.toString())
    }

    @Test
    fun generateGivesEachSetItsQuantityOfDistinctValuesInRangeAfterASpin() {
        // The sets ask for 5 values from 1 to 5, 2 from 10 to 12 and 1 from 0 to 9, and the values
        // come back in that set order.
        val sets = listOf(BallSet(1, 1, 5, 5), BallSet(2, 10, 12, 2), BallSet(3, 0, 9, 1))
        // The values are random, so fifty runs make a repeated or out-of-range value likely to
        // show if there is one.
        repeat(50) {
            val values = NumberGeneratorAdapter().generate(sets)
            // Five distinct values from 1 to 5 must be all of them.
            assertEquals((1..5).toList(), values.take(5).sorted())
            assertTrue(values.subList(5, 7).let { it.distinct().size == 2 && it.all { v -> v in 10..12 } })
            assertTrue(values.drop(7).single() in 0..9)
        }
        val adapter = NumberGeneratorAdapter()
        val spinning = mutableListOf<Boolean>()
        adapter.spinning.subscribe { spinning += it }
        val pick3 = adapter.generate(Lottery.Pick3.ballSets)
        // Pick 3 gives four values: three distinct ones first, then one more, all from 0 to 9.
        assertTrue(pick3.size == 4 && pick3.all { it in 0..9 } && pick3.take(3).distinct().size == 3)
        // true is emitted as soon as generate runs; false comes only once the looper passes the
        // spin time.
        assertEquals(listOf(true), spinning)
        spin()
        assertEquals(listOf(true, false), spinning)
    }
}
