/*
 * Shows the generator's balls through an AsyncListDiffer and runs a timed spin. generate draws the
 * values and marks the adapter as spinning, so every ball shows "?". After SPIN_MILLIS on the main
 * thread it clears the flag, redraws and reports the stop through spinning. The values go back to
 * the caller at once, and the adapter does not put them into its own balls.
 */
package uk.co.solrinex.multiapp.ui.numbergenerator

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.data.model.items.BallItem
import uk.co.solrinex.multiapp.data.model.lottery.BallSet
import uk.co.solrinex.multiapp.util.inflate

/** The generator's balls; "?" until generated and while the balls spin. */
class NumberGeneratorAdapter : RecyclerView.Adapter<NumberGeneratorAdapter.BallViewHolder>() {
    val differ = AsyncListDiffer(this, object : DiffUtil.ItemCallback<BallItem.Generated>() {
        // Balls count as the same only when they are the same object, so a list of new objects
        // replaces every row even when the values are equal.
        override fun areItemsTheSame(oldItem: BallItem.Generated, newItem: BallItem.Generated) = oldItem === newItem
        override fun areContentsTheSame(oldItem: BallItem.Generated, newItem: BallItem.Generated) =
            oldItem.value == newItem.value && oldItem.generated == newItem.generated
    })

    /** true when a spin starts, false when it stops and the values show. */
    val spinning: PublishSubject<Boolean> = PublishSubject.create()
    /**
     * Read by onBindViewHolder, where it hides every value whatever the ball's generated flag
     * says.
     */
    private var isSpinning = false

    class BallViewHolder(view: View) : RecyclerView.ViewHolder(view)

    fun update(list: List<BallItem.Generated>) = differ.submitList(list)

    /**
     * Random values for the ball sets, in order: quantity distinct values from min..max per set.
     * The balls spin for a moment before the values show.
     */
    fun generate(ballItems: List<BallSet>): List<Int> {
        /**
         * For example, a set with min 1, max 5 and quantity 2 shuffles 1..5 and keeps the first
         * two, such as 4 and 1. Values from several sets are joined in set order. A quantity
         * larger than the range returns the whole range.
         */
        val values = ballItems.flatMap { set -> (set.min..set.max).shuffled().take(set.quantity) }
        isSpinning = true
        notifyDataSetChanged()
        spinning.onNext(true)
        Observable.timer(SPIN_MILLIS, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe {
            isSpinning = false
            notifyDataSetChanged()
            spinning.onNext(false)
        }
        return values
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BallViewHolder(parent.inflate(R.layout.item_ball))

    override fun getItemCount() = differ.currentList.size

    override fun onBindViewHolder(holder: BallViewHolder, position: Int) {
        val ball = differ.currentList[position]
        (holder.itemView as TextView).apply {
            text = if (isSpinning || !ball.generated) "?" else ball.value
            setBackgroundResource(if (ball.ballId == ball.lottery.bonusBallID()) R.drawable.ball_bonus else R.drawable.ball)
        }
    }

    companion object {
        const val SPIN_MILLIS = 1000L
    }
}
