/*
 * Shows the server's check of a scanned ticket URL as one card per draw, plus a banner advert. The
 * fragment asks its view model to check the URL it was given, and the view model's result LiveData
 * then feeds the adapter. Each card builds its lines and balls by inflating views into a
 * LinearLayout, not through nested adapters. The check starts only on a fresh creation, so a
 * recreated fragment depends on the view model still holding its result.
 */
package uk.co.solrinex.multiapp.ui.scanner.result

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.LotteryResultsApp
import uk.co.solrinex.multiapp.data.model.items.TicketScannerResultItem
import uk.co.solrinex.multiapp.ui.base.BaseFragment
import uk.co.solrinex.multiapp.ui.home.viewholders.BannerAdViewHolderProvider
import uk.co.solrinex.multiapp.util.inflate
import uk.co.solrinex.multiapp.util.visibleIf

/** The server's check of the scanned ticket URL (argument argument_qr_url): one card per draw, and the advert. */
class TicketScannerResultFragment : BaseFragment<TicketScannerResultViewModel>(R.layout.fragment_ticket_scanner_result) {
    /**
     * One adapter per fragment instance, so it outlives view recreation; each result emission
     * replaces its items as a whole.
     */
    private val adapter = ResultAdapter()

    /**
     * The cast assumes the Application is LotteryResultsApp; the app-wide Dagger component
     * supplies this fragment's dependencies.
     */
    override fun inject() {
        (requireContext().applicationContext as LotteryResultsApp).appComponent.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // savedInstanceState is non-null after a configuration change or restore, so the check is
        // not sent again.
        if (savedInstanceState == null) {
            // The argument key is the text of a string resource, so the caller must store the URL
            // under that same text; a missing argument sends an empty URL to checkTicket.
            vm.checkTicket(requireContext(), requireArguments().getString(getString(R.string.argument_qr_url)) ?: "")
        }
    }

    /**
     * The recycler gets its layout manager and adapter before the base class's onViewCreated runs.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<RecyclerView>(R.id.scanResultRecycler).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@TicketScannerResultFragment.adapter
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun observeVm() {
        // Observing with viewLifecycleOwner drops the observer when the view is destroyed, while
        // the fragment itself may live on.
        vm.result.observe(viewLifecycleOwner) {
            adapter.items = it
            // The whole list is replaced, so every row is rebound; there is no diffing.
            adapter.notifyDataSetChanged()
            // A new provider is bound on each emission, using vm.advert as it is at that moment,
            // so an advert set later only shows after the next result emission.
            BannerAdViewHolderProvider(requireActivity(), requireView().findViewById(R.id.scanResultAdvert), "scanResult").bind(vm.advert)
        }
    }

    /**
     * Uses a single view type and a plain anonymous ViewHolder; each view is looked up by id at
     * bind time.
     */
    private class ResultAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items = listOf<TicketScannerResultItem>()

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(parent.inflate(R.layout.item_scan_result)) {}

        /**
         * A recycled holder still carries the previous item's line views, so the lines container
         * is emptied before the new lines are inflated.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val view = holder.itemView
            view.findViewById<ImageView>(R.id.scanResultLogo).setImageResource(item.logo)
            view.findViewById<TextView>(R.id.scanResultDraw).text = view.context.getString(R.string.scanResult_draw, item.drawNumber)
            view.findViewById<TextView>(R.id.scanResultDate).text = item.resultDate
            val lines = view.findViewById<LinearLayout>(R.id.scanResultLines)
            // Without this, lines from the earlier draw would pile up under the new ones.
            lines.removeAllViews()
            item.lines.forEach { line ->
                val lineView = lines.inflate(R.layout.item_scan_result_line)
                lineView.findViewById<TextView>(R.id.lineName).text = line.name
                val balls = lineView.findViewById<LinearLayout>(R.id.lineBalls)
                // Matched balls stand out; the others are dimmed. Bonus balls have their own colour.
                line.balls.forEach { ball ->
                    balls.addView((balls.inflate(R.layout.item_ball) as TextView).apply {
                        text = ball.value
                        // Unmatched balls are drawn at 35% opacity.
                        alpha = if (ball.match) 1f else 0.35f
                        // Ball views are freshly inflated on every bind, so a ball that is not the
                        // bonus needs no reset of its background.
                        if (ball.ballId == ball.lottery.bonusBallID()) setBackgroundResource(R.drawable.ball_bonus)
                    })
                }
                // A line shows either its balls or its text: the text view is hidden whenever the
                // line has balls.
                lineView.findViewById<TextView>(R.id.lineText).apply { text = line.text; visibleIf(!line.hasBalls) }
                lineView.findViewById<TextView>(R.id.lineMessage).apply { text = line.message; visibleIf(line.message != null) }
                // The won marker is GONE rather than INVISIBLE, so a line that did not win takes
                // no space for it.
                lineView.findViewById<View>(R.id.lineWon).visibleIf(line.won)
                lines.addView(lineView)
            }
        }
    }
}
