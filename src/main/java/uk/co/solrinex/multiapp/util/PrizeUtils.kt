package uk.co.solrinex.multiapp.util

import java.text.NumberFormat
import java.util.Currency
import uk.co.solrinex.multiapp.data.local.db.entities.PrizeEntity
import uk.co.solrinex.multiapp.data.model.items.BallItem
import uk.co.solrinex.multiapp.data.model.lottery.Lottery
import uk.co.solrinex.multiapp.data.model.lottery.PrizeMatchConfig

/**
 * The prize tier a checked ticket reaches: its matched main and bonus balls against the lottery's
 * tiers and those its ticket options add. A tier that needs the multiplier counts only when the
 * multiplier matched. Null when the ticket wins nothing.
 */
fun getPrizeMatchConfig(balls: List<BallItem.Match>, lottery: Lottery, hasMultiplierMatched: Boolean, ticketOptions: List<String>): PrizeMatchConfig? {
    val main = balls.count { it.match && isMainBallId(it.ballId, lottery) }
    val bonus = balls.count { it.match && it.ballId == lottery.bonusBallID() }
    val tiers = lottery.matchConfigs + lottery.ticketOptions.filter { it.key in ticketOptions }.flatMap { it.multipliers }
    return tiers.firstOrNull { it.main == main && it.bonus == bonus && (!it.multiplier || hasMultiplierMatched) }
}

/** Florida lotteries: the ticket's multiplier value counts as a matched multiplier unless it is 0. */
fun getFloridaMatchConfig(balls: List<BallItem.Match>, lottery: Lottery, userPowerballValue: Int): PrizeMatchConfig? =
    getPrizeMatchConfig(balls, lottery, userPowerballValue > 0, listOf())

/**
 * The draw's prize for the tier, with its amount multiplied by multiplierValue when the ticket
 * plays the multiplier and the prize is not excluded from multiplication.
 */
fun getCorrespondingPrize(
    matchConfig: PrizeMatchConfig?,
    prizes: List<PrizeEntity>,
    multiplyPrize: Boolean,
    multiplierValue: Int?,
    exclusionList: List<Long>
): PrizeEntity? {
    if (matchConfig == null) return null
    val prize = prizes.firstOrNull { it.mainMatches == matchConfig.main && it.bonusMatches == matchConfig.bonus } ?: return null
    if (multiplyPrize && multiplierValue != null && prize.amount != null && prize.id !in exclusionList) {
        return prize.copy(amount = prize.amount * multiplierValue)
    }
    return prize
}

/** The prize amount in its currency, with cents only for lotteries that use them; "" without an amount. */
fun getPrizeDisplay(lotteryId: Long, prizeId: Long, amount: Double?, currency: String?, useDecimalPlaces: Boolean): String {
    if (amount == null) return ""
    val format = NumberFormat.getCurrencyInstance(java.util.Locale.US)
    currency?.let { format.currency = Currency.getInstance(it) }
    format.minimumFractionDigits = if (useDecimalPlaces) 2 else 0
    format.maximumFractionDigits = if (useDecimalPlaces) 2 else 0
    return format.format(amount)
}
