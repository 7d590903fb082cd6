package uk.co.solrinex.multiapp.ui.checker

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.launch
import uk.co.solrinex.multiapp.data.local.db.views.BallWithLottery
import uk.co.solrinex.multiapp.data.local.prefs.AppPreferences
import uk.co.solrinex.multiapp.data.model.items.BallItem
import uk.co.solrinex.multiapp.data.model.items.UserTicketItem
import uk.co.solrinex.multiapp.data.model.lottery.BallSet
import uk.co.solrinex.multiapp.data.repositories.TicketRepository
import uk.co.solrinex.multiapp.ui.checker.ballselection.BallSelectionViewModel

/**
 * The checker's state shared by its screens: the ball selection config per selected lottery, the
 * checker's tickets, the ticket being edited and the ticket a quick check shows.
 */
class SharedViewModel @Inject constructor(private val ticketRepository: TicketRepository) : ViewModel() {
    val config = MutableLiveData<List<BallSelectionViewModel.SelectionConfig>>()
    val tickets = MutableLiveData<List<UserTicketItem.Checker>>()
    var editTicket: UserTicketItem.Checker? = null
    var selectedTicket: UserTicketItem.Checker? = null

    /** One config per selected lottery, with the balls of its picked (not drawn) sets; then the tickets. */
    fun loadData() {
        config.value = AppPreferences.selectedLotteries.map { lottery ->
            val sets = lottery.ballSets.filter { !it.isBonus }
            val mainSets = sets.filter { !it.isMultiplier }
            val balls = { sets: List<BallSet> ->
                sets.flatMap { set -> (set.min..set.max).map { BallItem.UserTicket(it.toString(), set.id, lottery) } }
            }
            BallSelectionViewModel.SelectionConfig(
                lottery,
                mainSets.sumOf { it.quantity },
                sets.filter { it.isMultiplier }.sumOf { it.quantity },
                sets.map { BallWithLottery(lottery, it.id, it.quantity, it.isOptional) },
                balls(mainSets),
                balls(sets.filter { it.isMultiplier }).ifEmpty { null },
                ArrayList(lottery.drawDays)
            )
        }
        viewModelScope.launch { tickets.value = ticketRepository.getCheckerTickets() }
    }

    /** Makes ticket, or the repository's quick-check ticket, the one shown, with these picks. */
    suspend fun selectTicket(ticket: UserTicketItem.Checker?, name: String, balls: List<BallItem.UserTicket>, days: List<Int>, ticketOptions: List<String>) {
        val base = ticket ?: ticketRepository.quickCheckTicket.value ?: return
        selectedTicket = base.copy(name = name.ifEmpty { base.name }, balls = balls.toMatches(), days = days, ticketOptions = ticketOptions)
    }

    /** Puts a saved ticket into the checker's tickets, replacing its old state. */
    suspend fun updateTicket(ticketId: Long, name: String?, balls: List<BallItem.UserTicket>, days: List<Int>, ticketOptions: List<String>) {
        val current = tickets.value.orEmpty()
        val old = current.firstOrNull { it.id == ticketId }
        val ticket = old?.copy(name = name, balls = balls.toMatches(), days = days, ticketOptions = ticketOptions)
            ?: UserTicketItem.Checker(ticketId, name, balls.toMatches(), lotteryId = balls.firstOrNull()?.lottery?.id ?: 0, days = days, ticketOptions = ticketOptions)
        tickets.postValue(current.filter { it.id != ticketId } + ticket)
    }

    private fun List<BallItem.UserTicket>.toMatches() = map { BallItem.Match(false, false, it.value, it.ballId, it.lottery) }
}
