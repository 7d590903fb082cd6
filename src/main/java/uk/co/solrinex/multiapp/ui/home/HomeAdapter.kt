/*
 * Renders the home screen's mixed list, picking a layout from each item's HomeItemType and filling
 * it from the item's matching nullable field. submit replaces the list and the activity together
 * and redraws every row. The activity is used only to place banner adverts. View types are the
 * enum's ordinals, which onCreateViewHolder turns back into the enum.
 */
package uk.co.solrinex.multiapp.ui.home

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.data.model.items.BallItem
import uk.co.solrinex.multiapp.data.model.items.HomeAdapterItem
import uk.co.solrinex.multiapp.data.model.items.HomeAdapterItem.HomeItemType
import uk.co.solrinex.multiapp.ui.common.adapters.ResultBallAdapter
import uk.co.solrinex.multiapp.ui.home.viewholders.BannerAdViewHolderProvider
import uk.co.solrinex.multiapp.util.format
import uk.co.solrinex.multiapp.util.getPrizeDisplay
import uk.co.solrinex.multiapp.util.inflate
import uk.co.solrinex.multiapp.util.visibleIf

/** The home list: one view per HomeAdapterItem type. */
class HomeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: List<HomeAdapterItem> = listOf()
    /**
     * Kept for BannerAdViewHolderProvider; it is null until the first submit.
     */
    private var activity: FragmentActivity? = null

    fun submit(items: List<HomeAdapterItem>, activity: FragmentActivity) {
        this.items = items
        this.activity = activity
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    /**
     * Using the ordinal lets onCreateViewHolder recover the type by indexing HomeItemType.values()
     * with it.
     */
    override fun getItemViewType(position: Int) = items[position].type.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = when (HomeItemType.values()[viewType]) {
            HomeItemType.MESSAGE -> R.layout.item_home_message
            HomeItemType.RESULT -> R.layout.item_home_result
            HomeItemType.PLACEHOLDER -> R.layout.item_home_placeholder
            HomeItemType.BANNER_AD -> R.layout.item_home_banner
            HomeItemType.UPDATE_CHECK -> R.layout.item_home_update_check
        }
        // The holder has no fields, so each bind looks its views up by id.
        return object : RecyclerView.ViewHolder(parent.inflate(layout)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val view = holder.itemView
        val context = view.context
        // When the field that matches the item's type is null, let skips the bind and the recycled
        // view keeps what it last showed.
        when (item.type) {
            HomeItemType.MESSAGE -> item.messageItem?.let { message ->
                view.findViewById<TextView>(R.id.messageLabel).text = message.label
                // A message without a url still gets a listener, and a tap on it does nothing.
                view.setOnClickListener { message.url?.let { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } }
            }
            HomeItemType.RESULT -> item.resultItem?.let { result ->
                view.findViewById<ImageView>(R.id.logo).setImageResource(result.lottery.getLogo())
                view.findViewById<TextView>(R.id.lotteryName).text = result.lottery.localisedName()
                view.findViewById<TextView>(R.id.resultDate).text = result.latestResults.result.resultDate.format("EEE d MMM yyyy")
                view.findViewById<RecyclerView>(R.id.resultBallRecycler).apply {
                    // Every bind sets a new layout manager and a new ResultBallAdapter, so a
                    // recycled row keeps none of the previous row's balls.
                    layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                    adapter = ResultBallAdapter().apply {
                        // Null balls give an empty row. Each ball is wrapped with the result's
                        // lottery so that ResultBallAdapter can find the bonus ball.
                        differ.submitList((result.latestResults.balls ?: listOf()).map { BallItem.Result(it.value, it.ballId, result.lottery) })
                    }
                }
                view.findViewById<TextView>(R.id.nextJackpot).apply {
                    visibleIf(result.nextJackpot != null)
                    text = result.nextJackpot?.let {
                        // Passes false in the slot where DrawCountdown passes the lottery's
                        // useDecimalPlaces.
                        context.getString(R.string.home_nextJackpot, getPrizeDisplay(result.lottery.id, 0, it.amount, it.currency, false))
                    }
                }
                view.findViewById<Button>(R.id.ticketLink).apply {
                    visibleIf(result.ticket != null)
                    text = result.ticket?.label
                    setOnClickListener { result.ticket?.let { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.url))) } }
                }
            }
            HomeItemType.PLACEHOLDER -> item.placeholderItem?.let {
                view.findViewById<ImageView>(R.id.logo).setImageResource(it.logo)
            }
            HomeItemType.BANNER_AD -> item.bannerAdItem?.let {
                // A new provider is created on every bind. It clears the container before adding
                // its view, so rebinding does not stack adverts.
                BannerAdViewHolderProvider(activity, view as FrameLayout, "home").bind(it)
            }
            HomeItemType.UPDATE_CHECK -> item.updateCheckItem?.let { updateCheck ->
                view.findViewById<TextView>(R.id.lastUpdated).text = context.getString(
                    R.string.home_lastUpdated, updateCheck.lastUpdated?.format("d MMM yyyy HH:mm") ?: "-"
                )
                view.findViewById<Button>(R.id.updateCheck).setOnClickListener { updateCheck.onClick() }
            }
        }
    }
}
