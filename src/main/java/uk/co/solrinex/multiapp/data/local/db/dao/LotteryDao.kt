/*
 * Room queries for the lottery data a hello delivers. Results form a two-level tree: top-level
 * draws have a null parentId, and raffles drawn with them point at their parent. The reads
 * therefore pick either the top level of one lottery or the children of one draw. The Transaction
 * reads load each result with its balls through the ResultWithBalls relation, and the delete and
 * insert pairs replace whole tables.
 */
package uk.co.solrinex.multiapp.data.local.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import uk.co.solrinex.multiapp.data.local.db.entities.JackpotEntity
import uk.co.solrinex.multiapp.data.local.db.entities.LotteryEntity
import uk.co.solrinex.multiapp.data.local.db.entities.PrizeEntity
import uk.co.solrinex.multiapp.data.local.db.entities.ResultBallEntity
import uk.co.solrinex.multiapp.data.local.db.entities.ResultEntity
import uk.co.solrinex.multiapp.data.local.db.entities.TicketLinkEntity
import uk.co.solrinex.multiapp.data.local.db.views.ResultWithBalls

/** The lotteries, results, prizes, jackpots and ticket links the server's hello brings. */
@Dao
interface LotteryDao {
    @Query("SELECT * FROM lotteries")
    fun getLotteries(): List<LotteryEntity>

    /**
     * Transaction makes the result row and its separate ball query read one consistent state;
     * resultDate DESC with LIMIT 1 picks the newest top-level draw, or null if the lottery has
     * none.
     */
    @Transaction
    @Query("SELECT * FROM results WHERE lotteryId = :lotteryId AND parentId IS NULL ORDER BY resultDate DESC LIMIT 1")
    fun getLatestResult(lotteryId: Long): ResultWithBalls?

    @Transaction
    @Query("SELECT * FROM results WHERE lotteryId = :lotteryId AND parentId IS NULL ORDER BY resultDate DESC")
    fun getResults(lotteryId: Long): List<ResultWithBalls>

    /**
     * Returns an empty list when no result names this draw as its parent.
     */
    @Transaction
    @Query("SELECT * FROM results WHERE parentId = :parentId")
    fun getChildResults(parentId: Long): List<ResultWithBalls>

    @Query("SELECT * FROM prizes WHERE resultId = :resultId")
    fun getPrizes(resultId: Long): List<PrizeEntity>

    /**
     * Gathers the prizes of every child of one draw in a single query, without loading the child
     * results first.
     */
    @Query("SELECT * FROM prizes WHERE resultId IN (SELECT id FROM results WHERE parentId = :parentId)")
    fun getChildPrizes(parentId: Long): List<PrizeEntity>

    /**
     * jackpots is keyed on lotteryId and countryId, so at most one row matches.
     */
    @Query("SELECT * FROM jackpots WHERE lotteryId = :lotteryId AND countryId = :countryId")
    fun getJackpot(lotteryId: Long, countryId: Int): JackpotEntity?

    @Query("SELECT * FROM ticket_links WHERE lotteryId = :lotteryId")
    fun getTicketLink(lotteryId: Long): TicketLinkEntity?

    @Query("DELETE FROM lotteries")
    fun deleteLotteries()

    /**
     * Clears results only; result_balls has no foreign key, so deleteResultBalls must run too or
     * old balls stay linked to any reused result id.
     */
    @Query("DELETE FROM results")
    fun deleteResults()

    /**
     * Needed alongside deleteResults, because insertResultBalls appends rather than replaces.
     */
    @Query("DELETE FROM result_balls")
    fun deleteResultBalls()

    @Query("DELETE FROM prizes")
    fun deletePrizes()

    @Query("DELETE FROM jackpots")
    fun deleteJackpots()

    @Query("DELETE FROM ticket_links")
    fun deleteTicketLinks()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertLotteries(lotteries: List<LotteryEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertResults(results: List<ResultEntity>)

    /**
     * Ball ids autogenerate, so inserting the same balls twice adds duplicate rows unless
     * deleteResultBalls ran first.
     */
    @Insert
    fun insertResultBalls(balls: List<ResultBallEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPrizes(prizes: List<PrizeEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertJackpots(jackpots: List<JackpotEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertTicketLinks(links: List<TicketLinkEntity>)
}
