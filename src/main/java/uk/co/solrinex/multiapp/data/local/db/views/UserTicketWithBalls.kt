package uk.co.solrinex.multiapp.data.local.db.views

import uk.co.solrinex.multiapp.data.local.db.entities.UserTicketBallEntity
import uk.co.solrinex.multiapp.data.local.db.entities.UserTicketEntity

/** A user ticket with its balls, filled field by field by UserTicketDao_Impl. */
class UserTicketWithBalls {
    lateinit var userTicket: UserTicketEntity
    lateinit var balls: List<UserTicketBallEntity>
}
