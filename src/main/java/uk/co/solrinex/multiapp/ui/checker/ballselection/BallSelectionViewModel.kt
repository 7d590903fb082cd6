package uk.co.solrinex.multiapp.ui.checker.ballselection

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import uk.co.solrinex.multiapp.data.local.db.views.BallWithLottery
import uk.co.solrinex.multiapp.data.model.items.BallItem
import uk.co.solrinex.multiapp.data.model.items.UserTicketItem
import uk.co.solrinex.multiapp.data.model.lottery.Lottery
import uk.co.solrinex.multiapp.data.repositories.LotteryRepository
import uk.co.solrinex.multiapp.data.repositories.TicketRepository

/**
 * Holds ticket state for the ball selection screen and hands saves and updates to
 * TicketRepository.
 */
class BallSelectionViewModel @Inject constructor(private val lotteryRepository: LotteryRepository, internal val ticketRepository: TicketRepository): ViewModel() {

    val editTicket = MutableLiveData<UserTicketItem.Checker>()

    /**
     * Only selectedDays is mutable: it can be reassigned, and the list itself can change in place.
     * specialBallItems may be null.
     */
    data class SelectionConfig(val lottery: Lottery,
                               val mainBallQuantity: Int,
                               val specialBallQuantity: Int,
                               val ballItems: List<BallWithLottery>,
                               val mainBallItems: List<BallItem.UserTicket>,
                               val specialBallItems: List<BallItem.UserTicket>?,
                               var selectedDays: ArrayList<Int>)

    fun saveTicket(lotteryId: Long, name: String?, balls: List<BallItem.UserTicket>, days: List<Int>, ticketOptions: List<String>, completion: (ticketId: Long) -> Unit) {
        // Not cancelled when the screen closes, and the main thread does not wait for the write.
        viewModelScope.launch(NonCancellable) {
            // completion runs only after the repository call has returned; saveTicket passes it
            // the new ticket id.
            // The fourth argument is always false here.
            val id = ticketRepository.addTicket(lotteryId, name, balls, false, days, ticketOptions)
            completion(id)
        }
    }

    fun updateTicket(ticketId: Long, name: String?, balls: List<BallItem.UserTicket>, days: List<Int>, ticketOptions: List<String>, completion: () -> Unit) {
        viewModelScope.launch(NonCancellable) {
            ticketRepository.updateTicket(ticketId, name, balls, days, ticketOptions)
            completion()
        }
    }

    fun loadTicket(ticket: UserTicketItem.Checker) {
        // postValue works from any thread; if several values are posted before delivery, observers
        // get only the latest.
        editTicket.postValue(ticket)
    }

    fun setQuickCheckTicket(lottery: Lottery, name: String, balls: List<BallItem.UserTicket>, ticketOptions: List<String>) {
        // Each ball becomes a Match with both flags false. The days are the lottery's draw days because
        // the caller passes no days.
        ticketRepository.quickCheckTicket.onNext(UserTicketItem.Checker(
                id = -1,
                name = name,
                balls = balls.map { BallItem.Match(false, false, it.value, it.ballId, it.lottery) }.toMutableList(),
                prize = "",
                lotteryId = lottery.id,
                days = lottery.drawDays,
                ticketOptions = ticketOptions
        ))
    }

}
