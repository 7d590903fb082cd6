package uk.co.solrinex.multiapp.data.model.items

import uk.co.solrinex.multiapp.data.model.lottery.Lottery

/** One lottery's card on the checker: its draws and the user's tickets. */
data class LotteryCheckerItem(
    val lottery: Lottery,
    val results: List<ResultCarouselItem>,
    val isEditing: Boolean,
    val userTickets: List<UserTicketItem.Checker>
)
