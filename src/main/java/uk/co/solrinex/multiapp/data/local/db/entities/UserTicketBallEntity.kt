/*
 * One ball of a user ticket; ticket_id links it to a user_tickets row and is indexed so per-ticket
 * deletes and lookups avoid a full scan.
 */
package uk.co.solrinex.multiapp.data.local.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "user_ticket_balls", indices = [Index("ticket_id")])
data class UserTicketBallEntity(
    @ColumnInfo(name = "ticket_id") val userTicketId: Long,
    val value: String?,
    val ballId: Int,
    @PrimaryKey(autoGenerate = true) val id: Long = 0
)
