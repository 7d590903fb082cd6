/*
 * Lays out one row per entry of config.ballItems, each row a five-column grid served by a
 * BallSelectionAdapter for that set. Balls are matched to rows by set id. The row's position is
 * passed on as the row number the listener receives.
 */
package uk.co.solrinex.multiapp.ui.checker.ballselection

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.data.model.items.UserTicketItem
import uk.co.solrinex.multiapp.util.inflate

/**
 * One row per ball set of the config, each a grid of that set's balls. The picks live in the
 * config's ball items (an edited ticket's balls are already marked there).
 */
class BallSelectionGridAdapter(
    private val config: BallSelectionViewModel.SelectionConfig,
    private val listener: BallSelectionFragment.OnDisabilityStateChange,
    mainBallQuantity: Int,
    specialBallQuantity: Int,
    context: Context,
    activity: FragmentActivity,
    editTicket: UserTicketItem.Checker?
) : RecyclerView.Adapter<BallSelectionGridAdapter.BallSelectionGridViewHolder>() {
    class BallSelectionGridViewHolder(val containerView: View) : RecyclerView.ViewHolder(containerView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BallSelectionGridViewHolder(parent.inflate(R.layout.item_ball_selection_row)).apply {
            /**
             * The layout manager is set once for each created holder; binding a row only swaps the
             * adapter.
             */
            containerView.findViewById<RecyclerView>(R.id.mainBallRecycler).layoutManager = GridLayoutManager(parent.context, 5)
        }

    override fun getItemCount() = config.ballItems.size

    override fun onBindViewHolder(holder: BallSelectionGridViewHolder, position: Int) {
        val set = config.ballItems[position]
        // Combines main and multiplier balls and keeps those whose set id matches this row, so a
        // multiplier set's row shows its own balls. A null specialBallItems contributes nothing.
        val balls = (config.mainBallItems + config.specialBallItems.orEmpty()).filter { it.ballId == set.ballId }
        // A new BallSelectionAdapter is made on every bind; picks persist anyway because they are
        // stored on the ball items.
        holder.containerView.findViewById<RecyclerView>(R.id.mainBallRecycler).adapter =
            BallSelectionAdapter(balls, set.quantity, position, listener)
    }
}
