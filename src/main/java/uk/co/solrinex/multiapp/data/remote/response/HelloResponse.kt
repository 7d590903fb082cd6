package uk.co.solrinex.multiapp.data.remote.response

/**
 * What the server's hello hands out: the key for later calls, general settings, the home message,
 * the adverts and every lottery with its results, prizes, jackpots and ticket link. Dates are epoch
 * milliseconds.
 */
data class HelloResponse(
    val key: String,
    val general: GeneralResponse?,
    val message: MessageResponse?,
    val bannerAds: List<BannerAdResponse>?,
    val adMob: AdMobResponse?,
    val lotteries: List<LotteryResponse>?
)

data class GeneralResponse(val disable: Int, val ticketScanner: Int)

data class MessageResponse(val label: String, val url: String?)

data class BannerAdResponse(val position: String, val url: String?, val source: String?)

data class AdMobResponse(val mode: Int)

data class LotteryResponse(
    val id: Long,
    val order: Int,
    val drawCountdown: Long?,
    val results: List<ResultResponse>?,
    val jackpots: List<JackpotResponse>?,
    val ticket: TicketLinkResponse?
)

data class ResultResponse(
    val id: Long,
    val lotteryId: Long,
    val revisionId: Long?,
    val drawNumber: Long?,
    val resultDate: Long,
    val balls: List<ResultBallResponse>?,
    val prizes: List<PrizeResponse>?,
    val childResults: List<ResultResponse>?
)

data class ResultBallResponse(val ballId: Int, val value: String?)

data class PrizeResponse(
    val id: Long,
    val mainMatches: Int,
    val bonusMatches: Int,
    val amount: Double?,
    val currency: String?,
    val specificPrize: String?
)

data class JackpotResponse(val countryId: Int, val amount: Double, val currency: String)

data class TicketLinkResponse(val label: String, val url: String)
