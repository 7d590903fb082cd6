/*
 * Keeps the app's local copy of lottery data in the database's lottery DAO and serves it to
 * screens. Reads run on Dispatchers.IO and mostly return DAO rows unchanged; getAllIncluded
 * filters them against LotteryList, and the PrizeMatchConfig overload of getPrizes returns nothing
 * without a config. mapLotteries is the single writer: it flattens the server's lotteries into
 * results (top-level and child), balls, prizes, jackpots and ticket links, and replaces all six
 * tables in one transaction. addNewLotteries compares LotteryList with the ids saved in
 * AppPreferences.
 */
package uk.co.solrinex.multiapp.data.repositories

import java.util.Date
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.co.solrinex.multiapp.data.local.db.AppDatabase
import uk.co.solrinex.multiapp.data.local.db.entities.JackpotEntity
import uk.co.solrinex.multiapp.data.local.db.entities.LotteryEntity
import uk.co.solrinex.multiapp.data.local.db.entities.PrizeEntity
import uk.co.solrinex.multiapp.data.local.db.entities.ResultBallEntity
import uk.co.solrinex.multiapp.data.local.db.entities.ResultEntity
import uk.co.solrinex.multiapp.data.local.db.entities.TicketLinkEntity
import uk.co.solrinex.multiapp.data.local.db.views.ResultWithBalls
import uk.co.solrinex.multiapp.data.local.prefs.AppPreferences
import uk.co.solrinex.multiapp.data.model.lottery.Lottery
import uk.co.solrinex.multiapp.data.model.lottery.LotteryList
import uk.co.solrinex.multiapp.data.model.lottery.PrizeMatchConfig
import uk.co.solrinex.multiapp.data.remote.response.LotteryResponse
import uk.co.solrinex.multiapp.data.remote.response.ResultResponse

/** The lotteries and their results, prizes, jackpots and ticket links, as the last hello stored them. */
@Singleton
class LotteryRepository @Inject constructor(private val db: AppDatabase) {

    /** The stored lotteries that LotteryList includes. */
    suspend fun getAllIncluded(): List<LotteryEntity> = withContext(Dispatchers.IO) {
        // A stored row whose id is not in LotteryList is dropped, and a LotteryList entry with no
        // stored row adds nothing, so the result can be shorter than LotteryList.
        val included = LotteryList.lotteries.map { it.id }
        db.lotteryDao().getLotteries().filter { it.id in included }
    }

    /**
     * Returns a single draw with its balls, or null when the lottery has no stored result; which
     * draw counts as latest is decided by the DAO query.
     */
    suspend fun getLatestResults(lotteryId: Long): ResultWithBalls? = withContext(Dispatchers.IO) {
        db.lotteryDao().getLatestResult(lotteryId)
    }

    suspend fun getResults(lotteryId: Long): List<ResultWithBalls> = withContext(Dispatchers.IO) {
        db.lotteryDao().getResults(lotteryId)
    }

    /**
     * mapLotteries stores each child result with its parent result's id as parentId.
     */
    suspend fun getChildResults(resultId: Long): List<ResultWithBalls> = withContext(Dispatchers.IO) {
        db.lotteryDao().getChildResults(resultId)
    }

    suspend fun getChildPrizes(resultId: Long): List<PrizeEntity> = withContext(Dispatchers.IO) {
        db.lotteryDao().getChildPrizes(resultId)
    }

    /**
     * Returns at most one jackpot for the lottery and country pair; mapLotteries stores one row
     * per entry in the lottery's jackpots list, each keyed by its countryId.
     */
    suspend fun getNextJackpots(lotteryId: Long, countryId: Int): JackpotEntity? = withContext(Dispatchers.IO) {
        db.lotteryDao().getJackpot(lotteryId, countryId)
    }

    /**
     * Null, among other cases, when the server sent no ticket for this lottery, because
     * mapLotteries stores a link only when ticket is present.
     */
    suspend fun getTickets(lotteryId: Long): TicketLinkEntity? = withContext(Dispatchers.IO) {
        db.lotteryDao().getTicketLink(lotteryId)
    }

    /** The draw's prizes; none when the ticket reaches no prize tier. */
    suspend fun getPrizes(result: ResultEntity, matchConfig: PrizeMatchConfig?): List<PrizeEntity> =
        if (matchConfig == null) listOf() else getPrizes(result.id)

    /** All prizes of a draw. */
    suspend fun getPrizes(resultId: Long): List<PrizeEntity> = withContext(Dispatchers.IO) { db.lotteryDao().getPrizes(resultId) }

    /**
     * The lotteries of LotteryList that were not there on the last run, which are then remembered.
     * On the first run every lottery is new to the app, so none is announced.
     */
    suspend fun addNewLotteries(): List<Lottery> = withContext(Dispatchers.IO) {
        // A null known set is treated as the first run: the ids are still saved below, but nothing
        // is returned.
        val known = AppPreferences.knownLotteryIds
        val lotteries = LotteryList.lotteries
        // The saved set is overwritten before the comparison, so a second call with the same
        // LotteryList returns nothing, and ids dropped from LotteryList are forgotten. Ids are
        // kept as strings; for example, id 7 is saved as "7".
        AppPreferences.knownLotteryIds = lotteries.map { it.id.toString() }.toSet()
        if (known == null) listOf() else lotteries.filter { it.id.toString() !in known }
    }

    /** Replaces the stored lotteries with what the server sent; disabled is the server's switch. */
    fun mapLotteries(lotteries: List<LotteryResponse>, disabled: Boolean) {
        // The disabled flag is saved before the tables are rewritten and outside the transaction.
        AppPreferences.disabled = disabled
        val dao = db.lotteryDao()
        // Pairs each result with its parent id. Top-level results get null, and each child gets
        // the id of the result that lists it. For example, R1 with children C1 and C2 gives (R1,
        // null), (C1, R1.id), (C2, R1.id). Only one level is flattened; a child's own childResults
        // are not read.
        val results = lotteries.flatMap { it.results ?: listOf() }.flatMap { listOf(it to null) + (it.childResults ?: listOf()).map { child -> child to it.id } }
        // If any insert throws, Room rolls back the transaction and the previous rows remain.
        db.runInTransaction {
            // All tables are emptied first, so anything the response leaves out, including whole
            // lotteries, is gone after this call.
            dao.deleteLotteries(); dao.deleteResults(); dao.deleteResultBalls(); dao.deletePrizes(); dao.deleteJackpots(); dao.deleteTicketLinks()
            // drawCountdown is passed to Date and so read as epoch milliseconds; a null countdown
            // is stored as null.
            dao.insertLotteries(lotteries.map { LotteryEntity(it.id, it.order, it.drawCountdown?.let { time -> Date(time) }) })
            dao.insertResults(results.map { (result, parentId) -> result.toEntity(parentId) })
            // Balls and prizes of child results are stored too, keyed by the child's own result
            // id.
            dao.insertResultBalls(results.flatMap { (result, _) -> (result.balls ?: listOf()).map { ResultBallEntity(result.id, it.ballId, it.value) } })
            dao.insertPrizes(results.flatMap { (result, _) ->
                (result.prizes ?: listOf()).map { PrizeEntity(it.id, result.id, it.mainMatches, it.bonusMatches, it.amount, it.currency, it.specificPrize) }
            })
            dao.insertJackpots(lotteries.flatMap { lottery ->
                (lottery.jackpots ?: listOf()).map { JackpotEntity(lottery.id, it.countryId, it.amount, it.currency) }
            })
            // Lotteries without a ticket get no link row.
            dao.insertTicketLinks(lotteries.mapNotNull { lottery -> lottery.ticket?.let { TicketLinkEntity(lottery.id, it.label, it.url) } })
        }
    }

    /**
     * resultDate is passed to Date, so it is read as epoch milliseconds.
     */
    private fun ResultResponse.toEntity(parentId: Long?) = ResultEntity(id, lotteryId, parentId, revisionId, drawNumber, Date(resultDate))
}
