/*
 * Declares the user_tickets operations as a plain interface without Room annotations, which is why
 * AppDatabase constructs UserTicketDao_Impl itself. Reads return UserTicketWithBalls, pairing a
 * ticket with its balls, and the single-ticket reads are nullable for when no row matches.
 */
package uk.co.solrinex.multiapp.data.local.db.dao

import uk.co.solrinex.multiapp.data.local.db.entities.UserTicketEntity
import uk.co.solrinex.multiapp.data.local.db.views.UserTicketWithBalls

/** The user_tickets queries; UserTicketDao_Impl implements them. */
interface UserTicketDao {
    fun insert(obj: UserTicketEntity): Long
    fun insert(vararg obj: UserTicketEntity)
    fun delete(obj: UserTicketEntity)
    fun update(obj: UserTicketEntity)
    fun update(name: String?, ticketId: Long, days: String?, ticketOptions: String?)
    fun deleteById(ticketId: Long)
    fun deleteGeneratedTickets(lotteryId: Long)
    fun saveGeneratedTicket(ticketId: Long, name: String?)
    fun deleteAll()
    fun revertSavedGeneratedTicket(ticketId: Long)
    fun getGeneratedTickets(lotteryId: Long): List<UserTicketWithBalls>
    fun getTickets(): List<UserTicketWithBalls>
    fun getTicket(ticketId: Long): UserTicketWithBalls?
    fun getLastGenerated(lotteryId: Long): UserTicketWithBalls?
}
