package uk.co.solrinex.multiapp.data.model.items

import uk.co.solrinex.multiapp.data.local.db.entities.PrizeEntity
import uk.co.solrinex.multiapp.data.local.db.entities.ResultEntity
import uk.co.solrinex.multiapp.data.local.db.views.ResultWithBalls
import uk.co.solrinex.multiapp.data.model.lottery.Lottery

/** One draw in the checker's results carousel, with the raffles drawn with it. */
data class ResultCarouselItem(
    val lottery: Lottery,
    override val result: ResultEntity,
    val balls: List<BallItem.Result>,
    val childResults: List<ResultWithBalls> = listOf(),
    val childPrizes: List<PrizeEntity> = listOf()
) : ResultItem {
    /** The balls by their set's place in the lottery, then by value. */
    fun ballsInSetOrder(): List<BallItem.Result> =
        balls.sortedWith(compareBy({ ball -> lottery.ballSets.indexOfFirst { it.id == ball.ballId } }, { it.value?.toIntOrNull() }))
}
