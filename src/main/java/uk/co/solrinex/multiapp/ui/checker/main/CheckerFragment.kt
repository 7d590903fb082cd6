/*
 * Runs the ticket checker screen. Lotteries come from AppPreferences or the lottery argument,
 * tickets from the activity-scoped SharedViewModel, and draws from LotteryRepository; they are
 * handed to LotteryCheckerAdapter as one LotteryCheckerItem per lottery. load alone rebuilds the
 * list: it runs when the tickets change, when the edit button toggles and whenever the fetch
 * status reports COMPLETE. Card actions come back through OnItemClick, which shows a prize dialog,
 * navigates to editing, or deletes a ticket and updates the shared list.
 */
package uk.co.solrinex.multiapp.ui.checker.main

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.LotteryResultsApp
import uk.co.solrinex.multiapp.data.local.db.entities.PrizeEntity
import uk.co.solrinex.multiapp.data.local.prefs.AppPreferences
import uk.co.solrinex.multiapp.data.model.items.BallItem
import uk.co.solrinex.multiapp.data.model.items.LotteryCheckerItem
import uk.co.solrinex.multiapp.data.model.items.ResultCarouselItem
import uk.co.solrinex.multiapp.data.model.items.ResultItem
import uk.co.solrinex.multiapp.data.model.items.UserTicketItem
import uk.co.solrinex.multiapp.data.model.lottery.Lottery
import uk.co.solrinex.multiapp.data.repositories.HelloRepository
import uk.co.solrinex.multiapp.data.repositories.LotteryRepository
import uk.co.solrinex.multiapp.data.repositories.TicketRepository
import uk.co.solrinex.multiapp.ui.base.BaseFragmentWithoutViewModel
import uk.co.solrinex.multiapp.ui.checker.SharedViewModel
import uk.co.solrinex.multiapp.ui.fetchdata.FetchDataViewModel
import uk.co.solrinex.multiapp.util.format
import uk.co.solrinex.multiapp.util.getPrizeDisplay
import uk.co.solrinex.multiapp.util.visibleIf

/**
 * The ticket checker: one card per selected lottery with its draws and the user's tickets checked
 * against the selected draw. With the quick-check argument it shows only the quick-check ticket
 * for the lottery argument.
 */
class CheckerFragment : BaseFragmentWithoutViewModel(R.layout.fragment_checker) {
    /**
     * Callbacks that the adapter invokes for card actions; onItemClick implements them.
     */
    interface OnItemClick {
        fun onPrizeBreakdownClick(result: ResultItem, lottery: Lottery)
        fun onEditTicketClick(ticket: UserTicketItem.Checker, lottery: Lottery)
        fun onDeleteTicketClick(ticket: UserTicketItem.Checker)
    }

    /**
     * Filled by the AppComponent inject call in onAttach, so the repositories can be used from
     * onViewCreated on.
     */
    @Inject lateinit var lotteryRepository: LotteryRepository
    @Inject lateinit var ticketRepository: TicketRepository
    @Inject lateinit var helloRepository: HelloRepository

    private lateinit var sharedViewModel: SharedViewModel
    private lateinit var adapter: LotteryCheckerAdapter
    private val disposables = CompositeDisposable()
    /**
     * Toggled by the edit button and copied into each LotteryCheckerItem; a change takes effect
     * only at the next load.
     */
    private var isEditing = false
    /**
     * The job of the load in progress, kept so that a newer load can cancel it.
     */
    private var loading: Job? = null
    /**
     * Read from the arguments on each access; false when there are no arguments or the key is
     * missing.
     */
    private val quickCheck get() = arguments?.getBoolean(getString(R.string.argument_quick_check)) == true

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context.applicationContext as LotteryResultsApp).appComponent.inject(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so the ticket list and the selected and edited tickets are
        // shared with the ball selection screens.
        sharedViewModel = ViewModelProvider(requireActivity()).get(SharedViewModel::class.java)
        // The listener is set before the adapter is attached to the list.
        adapter = LotteryCheckerAdapter(this, lotteryRepository).also { it.listener = onItemClick }
        view.findViewById<RecyclerView>(R.id.checkerRecycler).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@CheckerFragment.adapter
        }
        // In quick check mode the checkerActions view is hidden.
        view.findViewById<View>(R.id.checkerActions).visibleIf(!quickCheck)
        view.findViewById<View>(R.id.addTicketButton).setOnClickListener { findNavController().navigateSafe(R.id.addTicket, null) }
        view.findViewById<View>(R.id.quickCheckButton).setOnClickListener { findNavController().navigateSafe(R.id.quickCheckTicket, null) }
        view.findViewById<Button>(R.id.editButton).setOnClickListener {
            // Flipping isEditing changes the button label and rebuilds every card so that each
            // gets the new editing state.
            isEditing = !isEditing
            (it as Button).setText(if (isEditing) R.string.checker_done else R.string.checker_edit)
            load()
        }
        // Only normal mode watches the shared tickets; quick check instead reads selectedTicket at
        // each load.
        if (!quickCheck) {
            // A value left from an earlier visit is delivered at once; otherwise the first load
            // comes once loadData's coroutine has set the tickets.
            sharedViewModel.tickets.observe(viewLifecycleOwner) { load() }
            sharedViewModel.loadData()
        }
        // Draws arrive with the fetch at start: show them once it completes.
        disposables.add(helloRepository.getFetchDataStatus().filter { it == FetchDataViewModel.FetchDataStatus.COMPLETE }
            .observeOn(AndroidSchedulers.mainThread()).subscribe { load() })
    }

    /** One card per lottery: its draws newest first, with child results and prizes, and its tickets. */
    private fun load() {
        // The quick-check lottery comes from the lottery argument; if that is missing, the list is
        // empty and no card is shown.
        val lotteries = if (quickCheck) listOfNotNull(arguments?.getSerializable(getString(R.string.argument_lottery)) as Lottery?)
        else AppPreferences.selectedLotteries
        // Quick check uses only the selected ticket; with none selected, its card has no tickets.
        val tickets = if (quickCheck) listOfNotNull(sharedViewModel.selectedTicket) else sharedViewModel.tickets.value.orEmpty()
        loading?.cancel() // the latest load wins
        // Runs in the view's lifecycle scope, so it is cancelled together with the view.
        loading = viewLifecycleOwner.lifecycleScope.launch {
            // Draws and their child data are read one result at a time for each lottery, and the
            // finished list is submitted once.
            adapter.differ.submitList(lotteries.map { lottery ->
                val results = lotteryRepository.getResults(lottery.id).map {
                    // Missing balls become an empty list; child results and child prizes are
                    // fetched for each draw by its result id.
                    ResultCarouselItem(lottery, it.result, it.balls.orEmpty().map { ball -> BallItem.Result(ball.value, ball.ballId, lottery) },
                        lotteryRepository.getChildResults(it.result.id), lotteryRepository.getChildPrizes(it.result.id))
                }
                // In quick check the chosen ticket goes to the single card whatever its lotteryId.
                // Otherwise tickets are matched by lottery id, so a ticket whose lotteryId matches
                // no selected lottery is not shown.
                LotteryCheckerItem(lottery, results, isEditing, tickets.filter { quickCheck || it.lotteryId == lottery.id })
            })
        }
    }

    private val onItemClick = object : OnItemClick {
        override fun onPrizeBreakdownClick(result: ResultItem, lottery: Lottery) {
            lifecycleScope.launch {
                // Sorted by main matches and then bonus matches, both highest first: 5+1, 5+0,
                // 4+1, 4+0.
                val prizes = lotteryRepository.getPrizes(result.result.id)
                    .sortedWith(compareByDescending<PrizeEntity> { it.mainMatches }.thenByDescending { it.bonusMatches })
                // Each line shows main+bonus matches, followed by the specific prize text when
                // there is one, otherwise the formatted amount.
                AlertDialog.Builder(requireContext())
                    .setTitle(getString(R.string.checker_prizeBreakdownTitle, result.resultDate.format("EEE d MMM yyyy")))
                    .setItems(prizes.map {
                        "${it.mainMatches}+${it.bonusMatches}: ${it.specificPrize ?: getPrizeDisplay(lottery.id, it.id, it.amount, it.currency, lottery.useDecimalPlaces)}"
                    }.toTypedArray(), null)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }

        override fun onEditTicketClick(ticket: UserTicketItem.Checker, lottery: Lottery) {
            // the stored ticket, not its checked copy (whose matched balls carry the draw's set ids)
            sharedViewModel.editTicket = sharedViewModel.tickets.value?.firstOrNull { it.id == ticket.id } ?: ticket
            // The ticket id and lottery travel as arguments; the ticket itself is handed over
            // through SharedViewModel.editTicket.
            findNavController().navigateSafe(R.id.editTicket, Bundle().apply {
                putLong(getString(R.string.argument_ticket_id), ticket.id)
                putSerializable(getString(R.string.argument_lottery), lottery)
            })
        }

        // Deletes the stored ticket first, then drops it from the shared list; setting
        // tickets.value triggers the observer, which reloads the cards.
        override fun onDeleteTicketClick(ticket: UserTicketItem.Checker) {
            lifecycleScope.launch {
                ticketRepository.delete(ticket.id)
                sharedViewModel.tickets.value = sharedViewModel.tickets.value.orEmpty().filter { it.id != ticket.id }
            }
        }
    }

    override fun onDestroyView() {
        // Clearing the fetch-status subscription keeps load from running after the view is gone;
        // the adapter is cleaned up before the view is destroyed.
        disposables.clear()
        adapter.cleanup()
        super.onDestroyView()
    }
}
