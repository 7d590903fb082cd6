package uk.co.solrinex.multiapp.data.model.items

sealed class UserTicketItem {
    /** A ticket on the checker, with its balls matched against the selected draw and its prize text. */
    data class Checker(
        val id: Long,
        val name: String?,
        val balls: List<BallItem.Match>,
        val prize: String = "",
        val drawOpen: Boolean = false,
        val lotteryId: Long = 0,
        val generated: Boolean = false,
        val days: List<Int> = listOf(),
        val checking: Boolean = false,
        val ogName: String = "",
        val consolationBalls: Int = 0,
        val consolationMatchedBalls: Int = 0,
        val ticketOptions: List<String> = listOf(),
        var isEditing: Boolean = false,
        val invalidDate: Boolean = false,
        val extraResultAmount: String = "",
        val extraResultCount: Int = 0,
        val numberOfNestedLotteryResults: Int = 0
    ) : UserTicketItem()

    /** A generation of the number generator. */
    data class Generated(
        val savedToChecker: Boolean,
        val ogName: String,
        val id: Long,
        val name: String,
        val balls: List<BallItem.Generated>
    ) : UserTicketItem()
}
