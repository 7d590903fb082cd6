package uk.co.solrinex.multiapp.data.model.items

import androidx.annotation.DrawableRes
import java.util.Date
import uk.co.solrinex.multiapp.data.local.db.entities.JackpotEntity
import uk.co.solrinex.multiapp.data.local.db.entities.TicketLinkEntity
import uk.co.solrinex.multiapp.data.local.db.views.ResultWithBalls
import uk.co.solrinex.multiapp.data.model.lottery.Lottery

/** One row of the home list; type says which of the items is set. */
class HomeAdapterItem(val type: HomeItemType) {
    var messageItem: MessageItem? = null
    var resultItem: LatestResultItem? = null
    var placeholderItem: PlaceholderItem? = null
    var bannerAdItem: BannerAdItem? = null
    var updateCheckItem: UpdateCheckItem? = null

    enum class HomeItemType { MESSAGE, RESULT, PLACEHOLDER, BANNER_AD, UPDATE_CHECK }

    data class MessageItem(val label: String, val url: String?)

    class LatestResultItem(val lottery: Lottery, val order: Int, val drawCountdown: Date?, val latestResults: ResultWithBalls) {
        var nextJackpot: JackpotEntity? = null
        var ticket: TicketLinkEntity? = null
    }

    data class PlaceholderItem(@DrawableRes val logo: Int)

    /** A banner in slot position; source "admob" is an AdMob banner, otherwise url is its image. */
    data class BannerAdItem(val position: Int, val url: String?, val source: String?)

    class UpdateCheckItem(val lastUpdated: Date?, val onClick: () -> Unit)
}
