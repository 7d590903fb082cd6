/*
 * Lists a lottery's generated tickets as plain text rows, each showing the ticket's name and ball
 * values. The lottery comes from the fragment arguments under the argument_lottery key. The
 * tickets load in a coroutine tied to the view lifecycle, and the rows are added directly to a
 * LinearLayout.
 */
package uk.co.solrinex.multiapp.ui.numbergenerator

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import javax.inject.Inject
import kotlinx.coroutines.launch
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.LotteryResultsApp
import uk.co.solrinex.multiapp.data.model.lottery.Lottery
import uk.co.solrinex.multiapp.data.repositories.TicketRepository
import uk.co.solrinex.multiapp.ui.base.BaseFragmentWithoutViewModel

/** The lottery's generations, newest first: one row per generation with its name and ball values. */
class GeneratorHistoryFragment : BaseFragmentWithoutViewModel(R.layout.fragment_generator_history) {
    @Inject
    lateinit var ticketRepository: TicketRepository

    /**
     * Injection runs after super.onAttach, so the repository is set before onViewCreated reads it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context.applicationContext as LotteryResultsApp).appComponent.inject(this)
    }

    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws when the arguments are missing or the entry is absent or not a Lottery.
        val lottery = requireArguments().getSerializable(getString(R.string.argument_lottery)) as Lottery
        viewLifecycleOwner.lifecycleScope.launch {
            ticketRepository.getGeneratedTickets(lottery.id).forEach { ticket ->
                view.findViewById<LinearLayout>(R.id.historyList).addView(TextView(view.context).apply {
                    // Two spaces separate the name from the balls, and a null ball value leaves an
                    // empty slot between its spaces.
                    text = "${ticket.name}  ${ticket.balls.joinToString(" ") { it.value ?: "" }}"
                    setPadding(0, 12, 0, 12)
                })
            }
        }
    }
}
