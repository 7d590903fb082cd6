/*
 * Defines the known lotteries as an enum, each fixing its ball sets, draw days, prize tiers and
 * ticket options in its constructor. Pick3 draws three balls from 0 to 9, plus a bonus set with id
 * 3 that a ticket may leave unpicked (pickMin 0). The helpers derive their answers from ballSets:
 * for Pick3, hasBonus is true and bonusBallID returns 3.
 */
package uk.co.solrinex.multiapp.data.model.lottery

import androidx.annotation.DrawableRes
import java.util.Calendar
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.data.model.enums.Country

/**
 * The lotteries the app knows, with their ball sets, draw days (Calendar.DAY_OF_WEEK values) and
 * the prize tiers a ticket can win (matchConfigs; a ticket option adds its own multipliers).
 */
enum class Lottery(
    val id: Long,
    private val displayName: String,
    @DrawableRes private val logo: Int,
    val ballSets: List<BallSet>,
    val drawDays: List<Int>,
    val matchConfigs: List<PrizeMatchConfig>,
    val ticketOptions: List<TicketOption> = listOf(),
    val isHotpicks: Boolean = false,
    val pickMin: Int? = null,
    val multiplyManually: Boolean = false,
    val multiplicationExclusionIds: List<Long> = listOf(),
    val useDecimalPlaces: Boolean = false,
    val showTimeForResults: Boolean = false,
    val dominantCountry: Country? = null
) {
    /**
     * The draw days run from SUNDAY (1) through SATURDAY (7), so every day of the week; the
     * Fireball option adds the tier of 2 main matches plus 1 bonus match.
     */
    Pick3(
        5L, "Pick 3", R.drawable.logo_pick3,
        ballSets = listOf(BallSet(1, 0, 9, 3), BallSet(3, 0, 9, 1, pickMin = 0, isBonus = true)),
        drawDays = (Calendar.SUNDAY..Calendar.SATURDAY).toList(),
        matchConfigs = listOf(PrizeMatchConfig(3), PrizeMatchConfig(3, 1), PrizeMatchConfig(2)),
        ticketOptions = listOf(TicketOption("fireball", "Fireball", multipliers = listOf(PrizeMatchConfig(2, 1)))),
        showTimeForResults = true,
        dominantCountry = Country.US
    );

    val hasBonus: Boolean get() = ballSets.any { it.isBonus }

    /**
     * Returns -1 when no set is a bonus set; when several are, only the first one counts.
     */
    fun bonusBallID(): Int = ballSets.firstOrNull { it.isBonus }?.id ?: -1

    fun localisedName(): String = displayName

    @DrawableRes
    fun getLogo(): Int = logo
}
