package uk.co.solrinex.multiapp.data.local.db.views

import uk.co.solrinex.multiapp.data.model.lottery.Lottery

/** One ball set of a lottery as the ball selection screen offers it. */
data class BallWithLottery(val lottery: Lottery, val ballId: Int, val quantity: Int, val isOptional: Boolean)
