/*
 * Holds the kinds of ball the screens render; through IBallItem each carries its value and the id
 * of the ball set it belongs to. Generated and UserTicket have mutable fields for state the
 * screens toggle. Generated is not a data class, so two Generated balls compare by identity rather
 * than by value.
 */
package uk.co.solrinex.multiapp.data.model.items

import uk.co.solrinex.multiapp.data.model.lottery.Lottery

/** The balls the screens show: a ticket's balls checked, generated, picked, or a draw's result. */
sealed class BallItem {
    interface IBallItem {
        val value: String?
        val ballId: Int
    }

    data class Match(
        val match: Boolean,
        val isEditing: Boolean,
        override val value: String?,
        override val ballId: Int,
        val lottery: Lottery
    ) : BallItem(), IBallItem

    class Generated(var generated: Boolean, ballValue: String?, override val ballId: Int, val lottery: Lottery) : BallItem(), IBallItem {
        override var value: String? = ballValue

        /**
         * Leaves lottery out of the string.
         */
        override fun toString() = "Generated(generated=$generated, value=$value, ballId=$ballId)"
    }

    class UserTicket(
        override val value: String?,
        override val ballId: Int,
        val lottery: Lottery,
        var selected: Boolean = false,
        var disabled: Boolean = false
    ) : BallItem(), IBallItem

    data class Result(override val value: String?, override val ballId: Int, val lottery: Lottery) : BallItem(), IBallItem
}
