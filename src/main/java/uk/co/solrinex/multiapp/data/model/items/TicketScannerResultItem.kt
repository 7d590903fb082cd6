package uk.co.solrinex.multiapp.data.model.items

import androidx.annotation.DrawableRes

/** One draw of a scanned ticket. */
data class TicketScannerResultItem(
    @DrawableRes val logo: Int,
    val drawNumber: String,
    val resultDate: String,
    val lines: List<TicketScannerResultDrawItem>
)

/** One line of a scanned ticket: its balls with matches, or its text when it has no balls. */
data class TicketScannerResultDrawItem(
    val name: String,
    val hasBalls: Boolean,
    val balls: List<BallItem.Match>,
    val text: String,
    val message: String?,
    val won: Boolean
)
