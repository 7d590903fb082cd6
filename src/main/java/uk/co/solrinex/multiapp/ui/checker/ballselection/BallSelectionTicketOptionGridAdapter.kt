/*
 * Shows one switch per ticket option of the config's lottery and keeps each switch's state in the
 * on list by position. Initial states come from the edited ticket's option keys. Each later toggle
 * updates on and is reported to the listener, with the option's position as the row.
 */
package uk.co.solrinex.multiapp.ui.checker.ballselection

import android.content.Context
import android.view.ViewGroup
import android.widget.Switch
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import uk.co.solrinex.multiapp.data.model.items.UserTicketItem
import uk.co.solrinex.multiapp.data.model.lottery.TicketOption

/** A switch per ticket option of the config's lottery; on at first when the edited ticket has it. */
class BallSelectionTicketOptionGridAdapter(
    config: BallSelectionViewModel.SelectionConfig,
    private val listener: BallSelectionFragment.OnDisabilityStateChange,
    mainBallQuantity: Int,
    specialBallQuantity: Int,
    context: Context,
    activity: FragmentActivity,
    editTicket: UserTicketItem.Checker?
) : RecyclerView.Adapter<BallSelectionTicketOptionGridAdapter.BallSelectionGridViewHolder>() {
    private val options = config.lottery.ticketOptions
    /**
     * on[i] belongs to options[i]. A switch starts off when there is no edited ticket or the
     * ticket lacks that key; for example, option keys [A, B] and ticket options [B] give [false,
     * true].
     */
    private val on = options.map { editTicket?.ticketOptions?.contains(it.key) == true }.toMutableList()

    /**
     * ticketOption records which option the holder currently shows; isOn reads the switch
     * directly.
     */
    class BallSelectionGridViewHolder(private val switch: Switch) : RecyclerView.ViewHolder(switch) {
        var ticketOption: TicketOption? = null
        fun isOn() = switch.isChecked
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BallSelectionGridViewHolder(Switch(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    })

    override fun getItemCount() = options.size

    override fun onBindViewHolder(holder: BallSelectionGridViewHolder, position: Int) {
        holder.ticketOption = options[position]
        (holder.itemView as Switch).apply {
            // The old listener is removed first so that setting isChecked on a recycled view
            // neither reports a change nor overwrites another position's state.
            setOnCheckedChangeListener(null)
            text = options[position].getLocalizedName()
            isChecked = on[position]
            // Passes checked as the first argument and false as the set-full flag, whereas ball
            // rows pass null and their fullness.
            setOnCheckedChangeListener { _, checked ->
                on[position] = checked
                listener.onChange(checked, position, false)
            }
        }
    }
}
