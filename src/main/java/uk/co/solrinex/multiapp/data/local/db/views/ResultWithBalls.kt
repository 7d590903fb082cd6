/*
 * Room relation pairing a results row with every result_balls row whose resultId equals its id;
 * queries returning it need Transaction to read both consistently.
 */
package uk.co.solrinex.multiapp.data.local.db.views

import androidx.room.Embedded
import androidx.room.Relation
import uk.co.solrinex.multiapp.data.local.db.entities.ResultBallEntity
import uk.co.solrinex.multiapp.data.local.db.entities.ResultEntity

data class ResultWithBalls(
    @Embedded val result: ResultEntity,
    @Relation(parentColumn = "id", entityColumn = "resultId") val balls: List<ResultBallEntity>?
)
