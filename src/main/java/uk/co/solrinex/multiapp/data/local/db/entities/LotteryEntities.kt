package uk.co.solrinex.multiapp.data.local.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Date

/** A lottery as the server lists it: its place on the home screen and its next draw. */
@Entity(tableName = "lotteries")
data class LotteryEntity(@PrimaryKey val id: Long, val order: Int, val drawCountdown: Date?)

/** One draw's result; child results (raffles drawn with it) name their parent. */
@Entity(tableName = "results", indices = [Index("lotteryId")])
data class ResultEntity(
    @PrimaryKey val id: Long,
    val lotteryId: Long,
    val parentId: Long?,
    val revisionId: Long?,
    val drawNumber: Long?,
    val resultDate: Date
)

@Entity(tableName = "result_balls", indices = [Index("resultId")])
data class ResultBallEntity(
    val resultId: Long,
    val ballId: Int,
    val value: String?,
    @PrimaryKey(autoGenerate = true) val id: Long = 0
)

/** What a draw paid for one tier of matches; specificPrize replaces the amount when set. */
@Entity(tableName = "prizes", primaryKeys = ["resultId", "id"])
data class PrizeEntity(
    val id: Long,
    val resultId: Long,
    val mainMatches: Int,
    val bonusMatches: Int,
    val amount: Double?,
    val currency: String?,
    val specificPrize: String?
)

@Entity(tableName = "jackpots", primaryKeys = ["lotteryId", "countryId"])
data class JackpotEntity(val lotteryId: Long, val countryId: Int, val amount: Double, val currency: String)

/** Where tickets for a lottery can be bought. */
@Entity(tableName = "ticket_links")
data class TicketLinkEntity(@PrimaryKey val lotteryId: Long, val label: String, val url: String)
