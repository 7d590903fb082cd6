/*
 * Shows a draw's balls as text circles supplied through an AsyncListDiffer. A ball whose id equals
 * its lottery's bonus ball id gets the bonus background.
 */
package uk.co.solrinex.multiapp.ui.common.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.data.model.items.BallItem
import uk.co.solrinex.multiapp.util.inflate

/** A draw's balls; bonus balls have their own colour. */
class ResultBallAdapter : RecyclerView.Adapter<ResultBallAdapter.BallViewHolder>() {
    val differ = AsyncListDiffer(this, object : DiffUtil.ItemCallback<BallItem.Result>() {
        // Both checks use equals, so a change in any field counts as a different ball: the old row
        // is removed and a new one is inserted instead of being rebound.
        override fun areItemsTheSame(oldItem: BallItem.Result, newItem: BallItem.Result) = oldItem == newItem
        override fun areContentsTheSame(oldItem: BallItem.Result, newItem: BallItem.Result) = oldItem == newItem
    })

    class BallViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BallViewHolder(parent.inflate(R.layout.item_ball))

    override fun getItemCount() = differ.currentList.size

    override fun onBindViewHolder(holder: BallViewHolder, position: Int) {
        val ball = differ.currentList[position]
        (holder.itemView as TextView).apply {
            text = ball.value
            // Each item carries its own lottery, so every ball is compared with the bonus id of
            // its own lottery.
            setBackgroundResource(if (ball.ballId == ball.lottery.bonusBallID()) R.drawable.ball_bonus else R.drawable.ball)
        }
    }
}
