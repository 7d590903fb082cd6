/*
 * Tests TicketRepository, as the app's Dagger graph builds it, over the Room database. It covers
 * adding and updating checker tickets, generated tickets that can be saved to the checker and
 * reverted, deletes, and hiding tickets of lotteries that are not selected. The last test checks
 * LotteryList's contents and how TicketOption picks its name from the default locale. The
 * assertions on single() and on empty lists rely on each test starting with no stored tickets.
 */
package uk.co.solrinex.multiapp.data

import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.solrinex.multiapp.LotteryResultsApp
import uk.co.solrinex.multiapp.data.model.enums.Language
import uk.co.solrinex.multiapp.data.model.items.BallItem
import uk.co.solrinex.multiapp.data.model.lottery.Lottery
import uk.co.solrinex.multiapp.data.model.lottery.LotteryList
import uk.co.solrinex.multiapp.data.model.lottery.TicketOption

/** TicketRepository as the app's Dagger graph builds it, over the real Room database. */
@RunWith(RobolectricTestRunner::class)
class TicketStoreTest {
    /**
     * The repository comes from the application's component, so it has the same wiring as in the
     * app.
     */
    private val tickets = ApplicationProvider.getApplicationContext<LotteryResultsApp>().appComponent.ticketRepository()

    /**
     * Every ball is in ball set 1 of Pick3, and its value is stored as a string.
     */
    private fun balls(vararg values: Int) = values.map { BallItem.UserTicket(it.toString(), 1, Lottery.Pick3) }

    @Test
    fun addUpdateAndReadTickets() = runBlocking {
        // The arguments are lottery id, name, balls, whether the ticket is generated, days and
        // ticket options; false makes it a checker ticket.
        val id = tickets.addTicket(5, "Mine", balls(1, 2, 3), false, listOf(1, 2), listOf("fireball"))
        val added = tickets.getCheckerTicket(id)!!
        assertEquals("Mine", added.name)
        assertEquals(listOf("1", "2", "3"), added.balls.map { it.value })
        assertEquals(listOf(1, 2), added.days)
        assertEquals(listOf("fireball"), added.ticketOptions)

        // Updating with a null name clears the name, and an empty options list replaces the old
        // ["fireball"].
        tickets.updateTicket(id, null, balls(7, 8), listOf(3), listOf())
        val updated = tickets.getCheckerTickets().single()
        assertNull(updated.name)
        assertEquals(listOf("7", "8"), updated.balls.map { it.value })
        assertEquals(listOf(3), updated.days)
        assertEquals(listOf<String>(), updated.ticketOptions)
    }

    @Test
    fun generatedTicketsSaveRevertAndDelete() = runBlocking {
        val first = tickets.addTicket(5, "Mon 1", balls(1, 2, 3), true, listOf(), listOf())
        val last = tickets.addTicket(5, "Mon 2", balls(4, 5, 6), true, listOf(), listOf())
        // Generated tickets stay out of the checker list until they are saved.
        assertTrue(tickets.getCheckerTickets().isEmpty())
        assertEquals(setOf(first, last), tickets.getGeneratedTickets(5).map { it.id }.toSet())
        // getLast returns the generated ticket added most recently, here "Mon 2".
        assertEquals(listOf("4", "5", "6"), tickets.getLast(5)!!.balls.map { it.value })

        // Saving a generated ticket puts it in the checker under the new name and flags it
        // savedToChecker; reverting takes it out of the checker again.
        tickets.saveGeneratedTicket(first, "Lucky")
        assertEquals(listOf("Lucky"), tickets.getCheckerTickets().map { it.name })
        assertTrue(tickets.getGeneratedTickets(5).first { it.id == first }.savedToChecker)
        tickets.revertSavedGeneratedTicket(first)
        assertTrue(tickets.getCheckerTickets().isEmpty())

        tickets.deleteGeneratedTickets(5)
        assertTrue(tickets.getGeneratedTickets(5).isEmpty())
        // Once the generated tickets are deleted, there is no last ticket either.
        assertNull(tickets.getLast(5))
    }

    @Test
    fun deleteOneAndAll() = runBlocking {
        val one = tickets.addTicket(5, "One", balls(1, 2, 3), false, listOf(), listOf())
        tickets.addTicket(5, "Two", balls(4, 5, 6), false, listOf(), listOf())
        tickets.delete(one)
        assertEquals(listOf("Two"), tickets.getCheckerTickets().map { it.name })
        tickets.deleteAll()
        assertTrue(tickets.getCheckerTickets().isEmpty())
    }

    @Test
    fun ticketsOfLotteriesNotSelectedAreLeftOut() = runBlocking {
        // Lottery 99 is not among the selected lotteries, so its ticket is stored but hidden from
        // both the list and the single lookup.
        val other = tickets.addTicket(99, "Other", balls(1, 2, 3), false, listOf(), listOf())
        assertTrue(tickets.getCheckerTickets().isEmpty())
        assertNull(tickets.getCheckerTicket(other))
    }

    @Test
    fun lotteryListAndTicketOptionNames() {
        // In this build the list holds only Pick3 and no raffle items, so the joined string is
        // empty.
        assertEquals(listOf(Lottery.Pick3), LotteryList.lotteries)
        assertEquals(listOf<String>(), LotteryList.allRaffleItems())
        assertEquals("", LotteryList.allRaffleItemsAsString())

        val option = TicketOption("fireball", "Fireball", mapOf(Language.Spanish to "Bola de fuego"))
        // getLocalizedName reads the JVM-wide default locale. The test sets English afterwards,
        // which also leaves that default changed for any later test.
        Locale.setDefault(Locale("es"))
        assertEquals("Bola de fuego", option.getLocalizedName())
        Locale.setDefault(Locale.ENGLISH)
        assertEquals("Fireball", option.getLocalizedName())
    }
}
