/*
 * Stores the user's lottery tickets and their balls in the local database, reads them back as
 * checker or generated ticket items, and sends ticket checks to the web service. Every database
 * call runs on the IO dispatcher. Adding and updating write the ticket row and its ball rows
 * inside one transaction. Reads load ticket-with-balls views and map them, dropping any ticket
 * whose lottery id does not match exactly one lottery in AppPreferences.selectedLotteries, because
 * each mapped ball needs that Lottery. Days and ticket options are saved as Gson JSON strings and
 * parsed back only when building checker tickets.
 */
package uk.co.solrinex.multiapp.data.repositories

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.Callable
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.co.solrinex.multiapp.data.local.db.AppDatabase
import uk.co.solrinex.multiapp.data.local.db.entities.UserTicketBallEntity
import uk.co.solrinex.multiapp.data.local.db.entities.UserTicketEntity
import uk.co.solrinex.multiapp.data.local.db.views.UserTicketWithBalls
import uk.co.solrinex.multiapp.data.local.prefs.AppPreferences
import uk.co.solrinex.multiapp.data.model.items.BallItem
import uk.co.solrinex.multiapp.data.model.items.UserTicketItem
import uk.co.solrinex.multiapp.data.model.lottery.Lottery
import uk.co.solrinex.multiapp.data.remote.response.DrawResponseList
import uk.co.solrinex.multiapp.data.remote.services.WebService
import uk.co.solrinex.multiapp.util.EncryptionHelper

/**
 * As a singleton, one instance, and so one quickCheckTicket subject, is shared by everything that
 * injects this repository.
 */
@Singleton
class TicketRepository @Inject constructor(
        private val db: AppDatabase,
        private val webService: WebService,
        private val encryptionHelper: EncryptionHelper) {

    /**
     * A BehaviorSubject replays the latest pushed ticket to each new subscriber; it starts empty,
     * so subscribers receive nothing until a ticket is pushed.
     */
    val quickCheckTicket = BehaviorSubject.create<UserTicketItem.Checker>()

    /**
     * Returns the new ticket's row id. The stored name is also kept as ogName, and savedToChecker
     * starts false.
     */
    suspend fun addTicket(lotteryId: Long, name: String?, balls: List<BallItem.IBallItem>, generated: Boolean, days: List<Int>, ticketOptions: List<String>): Long {
        return withContext(Dispatchers.IO) {
            // The Callable's return value becomes the transaction's result; if inserting the balls
            // throws, the ticket insert is rolled back with it.
            db.runInTransaction(Callable {
                val gson = Gson()
                val ticketId = db.userTicketDao().insert(
                        UserTicketEntity(
                                lotteryId = lotteryId,
                                name = name,
                                ogName = name,
                                savedToChecker = false,
                                generated = generated,
                                days = gson.toJson(days),
                                ticketOptions = gson.toJson(ticketOptions)
                        )
                )
                // Each ball row uses the id just returned by the insert as its ticket key, so the
                // ticket row must be inserted first.
                db.userTicketBallDao().insertAll(balls.map {
                    UserTicketBallEntity(
                            userTicketId = ticketId,
                            value = it.value,
                            ballId = it.ballId
                    )
                }.toList())
                return@Callable ticketId
            })
        }
    }

    /**
     * Inserts one ball row for this ball under the given ticket id, outside any transaction.
     */
    private fun BallItem.IBallItem.addToDb(ticketId: Long) {
        db.userTicketBallDao().insert(
                UserTicketBallEntity(
                        userTicketId = ticketId,
                        value = this.value,
                        ballId = this.ballId
                )
        )
    }

    /**
     * Replaces the whole ball set rather than diffing it: for example, a ticket with 6 balls
     * updated to 5 has all 6 rows deleted and 5 inserted. ogName and generated are not touched.
     */
    suspend fun updateTicket(ticketId: Long, name: String?, balls: List<BallItem.IBallItem>, days: List<Int>, ticketOptions: List<String>) {
        return withContext(Dispatchers.IO) {
            db.runInTransaction(Runnable {
                val gson = Gson()
                db.userTicketDao().update(name, ticketId, gson.toJson(days), gson.toJson(ticketOptions))
                // Old balls must be deleted before the insert; otherwise the new balls would be
                // added next to the old ones.
                db.userTicketBallDao().delete(ticketId)
                db.userTicketBallDao().insertAll(balls.map {
                    UserTicketBallEntity(
                            userTicketId = ticketId,
                            value = it.value,
                            ballId = it.ballId
                    )
                }.toList())
            })
        }
    }

    suspend fun saveGeneratedTicket(ticketId: Long, name: String) {
        return withContext(Dispatchers.IO) {
            db.userTicketDao().saveGeneratedTicket(ticketId, name)
        }
    }

    suspend fun revertSavedGeneratedTicket(ticketId: Long) {
        return withContext(Dispatchers.IO) {
            db.userTicketDao().revertSavedGeneratedTicket(ticketId)
        }
    }

    suspend fun delete(ticketId: Long) {
        return withContext(Dispatchers.IO) {
            db.userTicketDao().deleteById(ticketId)
        }
    }

    suspend fun deleteAll() {
        return withContext(Dispatchers.IO) {
            db.userTicketDao().deleteAll()
        }
    }

    /**
     * Tickets whose lottery is not selected are skipped, so the list can be shorter than the table
     * or empty.
     */
    suspend fun getCheckerTickets(): ArrayList<UserTicketItem.Checker> {
        return withContext(Dispatchers.IO) {
            db.userTicketDao().getTickets().mapNotNull { mapToCheckerTicket(it) }.toCollection(ArrayList())
        }
    }

    /**
     * Returns null both when no row exists and when the ticket's lottery is not selected; callers
     * cannot tell these cases apart.
     */
    suspend fun getCheckerTicket(ticketId: Long): UserTicketItem.Checker? {
        return withContext(Dispatchers.IO) {
            val ticket = db.userTicketDao().getTicket(ticketId)
            if (ticket != null) {
                mapToCheckerTicket(ticket)
            } else null
        }
    }

    suspend fun getLast(lotteryId: Long): UserTicketItem.Generated? {
        return withContext(Dispatchers.IO) {
            val lastGenerated = db.userTicketDao().getLastGenerated(lotteryId)
            if (lastGenerated != null) {
                mapToGeneratedTicket(lastGenerated)
            } else null
        }
    }

    suspend fun getGeneratedTickets(lotteryId: Long): List<UserTicketItem.Generated> {
        return withContext(Dispatchers.IO) {
            db.userTicketDao().getGeneratedTickets(lotteryId).mapNotNull { mapToGeneratedTicket(it) }
        }
    }

    suspend fun deleteGeneratedTickets(lotteryId: Long) {
        return withContext(Dispatchers.IO) {
            db.userTicketDao().deleteGeneratedTickets(lotteryId)
        }
    }

    /**
     * singleOrNull gives null when no selected lottery matches or when more than one does. A null
     * name or ogName becomes an empty string.
     */
    private fun mapToGeneratedTicket(ticket: UserTicketWithBalls): UserTicketItem.Generated? {
        val lottery = AppPreferences.selectedLotteries.singleOrNull { it.id == ticket.userTicket.lotteryId }
        return lottery?.let {
            UserTicketItem.Generated(
                    ticket.userTicket.savedToChecker,
                    ticket.userTicket.ogName ?: "",
                    ticket.userTicket.id,
                    ticket.userTicket.name ?: "",
                    mapToGeneratedBalls(ticket.balls, lottery)
            )
        }
    }

    private fun mapToCheckerTicket(ticket: UserTicketWithBalls): UserTicketItem.Checker? {
        val gson = Gson()
        // The stored JSON is parsed back to lists, for example "[1,3]" becomes listOf(1, 3).
        val days: List<Int> = gson.fromJson(ticket.userTicket.days, object : TypeToken<List<Int>>() {}.type)
        val ticketOptions: List<String> = gson.fromJson(ticket.userTicket.ticketOptions, object : TypeToken<List<String>>() {}.type)

        Log.e("LOADTICKET", ticket.userTicket.lotteryId.toString())
        val lottery = AppPreferences.selectedLotteries.singleOrNull { it.id == ticket.userTicket.lotteryId }
        return lottery?.let {
            // The ticket is built in an unchecked state: draw closed, not checking, zero
            // consolation counts, and an empty ogName rather than the stored one.
            UserTicketItem.Checker(
                    ticket.userTicket.id,
                    ticket.userTicket.name,
                    mapToMatchBalls(ticket.balls, lottery),
                    "",
                    drawOpen = false,
                    lotteryId = ticket.userTicket.lotteryId,
                    generated = ticket.userTicket.generated,
                    days = days,
                    checking = false,
                    ogName = "",
                    consolationBalls = 0,
                    consolationMatchedBalls = 0,
                    ticketOptions = ticketOptions
            )
        }
    }

    /**
     * Every ball starts with both leading flags false and keeps its stored value and ball id.
     */
    private fun mapToMatchBalls(balls: List<UserTicketBallEntity>, lottery: Lottery): ArrayList<BallItem.Match> =
            ArrayList(balls.map { BallItem.Match(false, false, value = it.value, ballId = it.ballId, lottery = lottery) })

    /**
     * Unlike match balls, each generated ball gets true as its first argument.
     */
    private fun mapToGeneratedBalls(balls: List<UserTicketBallEntity>, lottery: Lottery): ArrayList<BallItem.Generated> =
            ArrayList(balls.map { BallItem.Generated(true, ballValue = it.value, ballId = it.ballId, lottery = lottery) })

    /**
     * The locale argument joins the selected language and country code with a hyphen, for example
     * "en" and "GB" give "en-GB". The URL and user agent are passed through unchanged.
     */
    fun checkTicket(userAgent: String, url: String): Single<DrawResponseList> {
        return webService.checkTicket(
                encryptionHelper.getKey(),
                "${AppPreferences.getSelectedLanguage()}-${AppPreferences.selectedCountry.code}",
                url,
                userAgent
        )
    }
}
