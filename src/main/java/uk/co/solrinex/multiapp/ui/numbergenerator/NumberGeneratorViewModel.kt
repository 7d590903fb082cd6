/*
 * Builds one generator Config for each selected lottery from the repositories, then saves
 * generated tickets and refreshes each Config's lastGenerated after a save. loadData must run
 * first, because the saves refresh only Configs already in config and leave it alone while it is
 * unset. All repository work runs in viewModelScope coroutines, which stop when the view model is
 * cleared.
 */
package uk.co.solrinex.multiapp.ui.numbergenerator

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.launch
import uk.co.solrinex.multiapp.data.local.db.entities.JackpotEntity
import uk.co.solrinex.multiapp.data.local.db.entities.TicketLinkEntity
import uk.co.solrinex.multiapp.data.local.prefs.AppPreferences
import uk.co.solrinex.multiapp.data.model.items.BallItem
import uk.co.solrinex.multiapp.data.model.items.HomeAdapterItem
import uk.co.solrinex.multiapp.data.model.items.UserTicketItem
import uk.co.solrinex.multiapp.data.model.lottery.BallSet
import uk.co.solrinex.multiapp.data.model.lottery.Lottery
import uk.co.solrinex.multiapp.data.repositories.AdRepository
import uk.co.solrinex.multiapp.data.repositories.HelloRepository
import uk.co.solrinex.multiapp.data.repositories.LotteryRepository
import uk.co.solrinex.multiapp.data.repositories.TicketRepository

/** The number generator: one Config per selected lottery, its generations and the screen's advert. */
class NumberGeneratorViewModel @Inject constructor(
    private val ticketRepository: TicketRepository,
    private val lotteryRepository: LotteryRepository,
    private val helloRepository: HelloRepository,
    private val adRepository: AdRepository
) : ViewModel() {

    /** A lottery's generator: its ball sets, one ungenerated ball per ball to draw, and its draw data. */
    data class Config(
        val lotteryId: Long,
        val ballItems: List<BallSet>,
        val balls: MutableList<BallItem.Generated>,
        var lastGenerated: UserTicketItem.Generated?,
        val ticket: TicketLinkEntity?,
        val drawCountdown: Date?,
        val nextJackpot: JackpotEntity?
    )

    /**
     * Set with postValue, so observers receive it on the main thread once the coroutine has built
     * every Config.
     */
    val config = MutableLiveData<List<Config>>()
    /**
     * Receives the id that addTicket returns for each saved generation.
     */
    val generatedTicketId = MutableLiveData<Long>()
    /**
     * Kept when getAdvert returns null and replaced only by a non-null advert.
     */
    var advert = HomeAdapterItem.BannerAdItem(1, "", "")

    fun loadData() {
        viewModelScope.launch {
            adRepository.getAdvert(helloRepository.isDisabled())?.let { advert = it }
            // Loaded once, so each lottery's draw countdown is found in this list; a lottery that
            // is not in it gets a null countdown.
            val included = lotteryRepository.getAllIncluded()
            // The order follows AppPreferences.selectedLotteries. Each Config starts with one
            // ungenerated ball per drawn ball: a set with quantity 5 gives five balls with value
            // "0" and generated false, each tagged with the set's id.
            config.postValue(AppPreferences.selectedLotteries.map { lottery ->
                Config(
                    lottery.id,
                    lottery.ballSets,
                    lottery.ballSets.flatMap { set -> List(set.quantity) { BallItem.Generated(false, "0", set.id, lottery) } }.toMutableList(),
                    ticketRepository.getLast(lottery.id),
                    lotteryRepository.getTickets(lottery.id),
                    included.firstOrNull { it.id == lottery.id }?.drawCountdown,
                    lotteryRepository.getNextJackpots(lottery.id, AppPreferences.selectedCountry.id)
                        ?: lotteryRepository.getNextJackpots(lottery.id, 1)
                )
            })
        }
    }

    /** Keeps a generation (the history) and posts its id. */
    fun saveGeneration(lottery: Lottery, name: String, balls: List<BallItem.Generated>) {
        // The list is copied before the coroutine starts, so later changes to the caller's list do
        // not reach the saved ticket.
        val snapshot = balls.toList()
        viewModelScope.launch {
            // Saved as generated, with the lottery's draw days and no ticket options. Its id is
            // posted before lastGenerated is refreshed.
            generatedTicketId.postValue(ticketRepository.addTicket(lottery.id, name, snapshot, generated = true, days = lottery.drawDays, ticketOptions = listOf()))
            refreshLastGenerated()
        }
    }

    /** Puts a kept generation on the checker under name. */
    fun saveGeneratedTicket(ticketId: Long, name: String) {
        viewModelScope.launch {
            // The refresh waits for this save, because both run in order in the same coroutine.
            ticketRepository.saveGeneratedTicket(ticketId, name)
            refreshLastGenerated()
        }
    }

    private suspend fun refreshLastGenerated() {
        // Changes the Configs in place without posting config, so observers are not notified; they
        // see the new lastGenerated the next time they read the list.
        config.value?.forEach { it.lastGenerated = ticketRepository.getLast(it.lotteryId) }
    }
}
