package uk.co.solrinex.multiapp.ui.common.widgets

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Date
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.data.local.db.entities.JackpotEntity
import uk.co.solrinex.multiapp.data.local.db.entities.TicketLinkEntity
import uk.co.solrinex.multiapp.data.model.lottery.Lottery
import uk.co.solrinex.multiapp.util.getPrizeDisplay
import uk.co.solrinex.multiapp.util.visibleIf

/** A lottery's next draw: the time left until it, the jackpot, and a button to buy tickets. */
class DrawCountdown @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val countdown = TextView(context)
    private val jackpot = TextView(context)
    private val action = Button(context)

    init {
        orientation = VERTICAL
        addView(countdown)
        addView(jackpot)
        addView(action)
    }

    fun initialise(lottery: Lottery, drawCountdown: Date?, nextJackpot: JackpotEntity?) {
        val left = (drawCountdown?.time ?: 0) - System.currentTimeMillis()
        countdown.visibleIf(left > 0)
        countdown.text = context.getString(R.string.generator_drawCountdown, left / 86_400_000, left / 3_600_000 % 24, left / 60_000 % 60)
        jackpot.visibleIf(nextJackpot != null)
        jackpot.text = nextJackpot?.let {
            context.getString(R.string.home_nextJackpot, getPrizeDisplay(lottery.id, 0, it.amount, it.currency, lottery.useDecimalPlaces))
        }
    }

    /** The ticket link's label on a button that opens its url; hidden without a link. isResult is false on the generator. */
    fun bindActionButton(ticket: TicketLinkEntity?, isResult: Boolean) {
        action.visibleIf(ticket != null)
        action.text = ticket?.label
        action.setOnClickListener { ticket?.let { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.url))) } }
    }
}
