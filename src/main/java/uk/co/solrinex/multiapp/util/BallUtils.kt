package uk.co.solrinex.multiapp.util

import uk.co.solrinex.multiapp.data.model.items.BallItem
import uk.co.solrinex.multiapp.data.model.lottery.Lottery

/** A main ball is one of a set that is neither the bonus nor the multiplier. */
fun isMainBallId(ballId: Int, lottery: Lottery): Boolean =
    lottery.ballSets.any { it.id == ballId && !it.isBonus && !it.isMultiplier }

/** A special ball is drawn by the lottery (bonus or multiplier), not picked. */
fun isSpecialBallId(ballId: Int, lottery: Lottery): Boolean =
    lottery.ballSets.any { it.id == ballId && (it.isBonus || it.isMultiplier) }

/** A sorted copy: by ball set, then by value. */
fun MutableList<BallItem.Generated>.sortByAscending(): List<BallItem.Generated> =
    sortedWith(compareBy({ it.ballId }, { it.value?.toIntOrNull() }))
