/*
 * Room writes for user ticket balls: single or bulk inserts, and a delete that removes every ball
 * whose ticket_id matches one ticket.
 */
package uk.co.solrinex.multiapp.data.local.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import uk.co.solrinex.multiapp.data.local.db.entities.UserTicketBallEntity

@Dao
interface UserTicketBallDao {
    @Insert
    fun insert(ball: UserTicketBallEntity): Long

    @Insert
    fun insertAll(balls: List<UserTicketBallEntity>)

    @Query("DELETE FROM user_ticket_balls WHERE ticket_id = :ticketId")
    fun delete(ticketId: Long)
}
