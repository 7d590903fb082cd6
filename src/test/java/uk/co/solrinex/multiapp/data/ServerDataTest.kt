/*
 * Tests the data the app stores from its start-up fetch against the local LotteryServer, and the
 * ticket check the server computes. Each test first launches MainActivity and waits for the fetch,
 * because the ticket call needs the key that the fetch leaves in AppPreferences. The last test
 * replaces that key to show the server rejecting it.
 */
package uk.co.solrinex.multiapp.data

import androidx.test.core.app.ApplicationProvider
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uk.co.solrinex.multiapp.LotteryResultsApp
import uk.co.solrinex.multiapp.TestServer
import uk.co.solrinex.multiapp.data.local.prefs.AppPreferences
import uk.co.solrinex.multiapp.ui.main.MainActivity

/** The fetch at start against the server stand-in, and ticket checks. */
@RunWith(RobolectricTestRunner::class)
class ServerDataTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            TestServer.start()
        }
    }

    private val app = ApplicationProvider.getApplicationContext<LotteryResultsApp>()
    /**
     * The query names lottery 5, draws 1001 and 1003, and two lines; the response lists the draws
     * in this same order.
     */
    private val ticketUrl = "http://127.0.0.1/ticket?lottery=5&draws=1001,1003&lines=4,7,2+9;1,2,3"

    /**
     * The test waits for both lastUpdated and stored results, since the preference alone does not
     * prove the results of lottery 5 were written yet.
     */
    private fun fetched() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        TestServer.waitFor { AppPreferences.lastUpdated != null && runBlocking { app.appComponent.lotteryRepository().getResults(5) }.isNotEmpty() }
    }

    @Test
    fun fetchAtStartStoresTheServersData() = runBlocking {
        fetched()
        val lotteries = app.appComponent.lotteryRepository()
        val results = lotteries.getResults(5)
        // Results come back newest draw first.
        assertEquals(listOf(1003L, 1002L, 1001L), results.map { it.result.drawNumber })
        // The check compares a set, so the order of the balls does not matter.
        assertEquals(setOf("6", "1", "9", "2"), results[0].balls!!.map { it.value }.toSet())
        assertEquals(1000.0, lotteries.getNextJackpots(5, 1)!!.amount, 0.0)
        assertEquals("https://example.com/pick3", lotteries.getTickets(5)!!.url)
        // Four prize rows are stored for the newest draw.
        assertEquals(4, lotteries.getPrizes(results[0].result, uk.co.solrinex.multiapp.data.model.lottery.PrizeMatchConfig(3)).size)
        val hello = app.appComponent.database().helloDao()
        assertEquals("Welcome to the results", TestServer.io { hello.getMessage() }!!.label)
        assertEquals(2, TestServer.io { hello.getBannerAds() }.size)
    }

    @Test
    fun ticketCheckComputedByTheServer() {
        fetched()
        val response = app.appComponent.ticketRepository().checkTicket("test", ticketUrl).blockingGet()
        assertEquals(5L, response.lotteryId)
        assertEquals(listOf(1001L, 1003L), response.draws.map { it.drawNumber })
        val lineA = response.draws[0].lines[0]
        assertTrue(lineA.won)
        // On draw 1001, all four balls of the first line match and the line wins.
        assertEquals(listOf(true, true, true, true), lineA.ballsInt!!.map { it.match })
        // On draw 1003, only the first ball of the second line matches.
        assertEquals(listOf(true, false, false), response.draws[1].lines[1].ballsInt!!.map { it.match })
    }

    @Test
    fun staleKeyGets401() {
        fetched()
        // A key the server did not issue makes it answer 401. blockingGet wraps the failure, so
        // the HttpException sits in the cause.
        AppPreferences.key = "stale"
        val error = runCatching { app.appComponent.ticketRepository().checkTicket("test", ticketUrl).blockingGet() }.exceptionOrNull()
        assertEquals(401, (error?.cause as HttpException).code())
    }
}
