/*
 * A carousel entry that holds a single lottery.
 */
package uk.co.solrinex.multiapp.data.model.items

import uk.co.solrinex.multiapp.data.model.lottery.Lottery

data class LotteryCarouselItem(val lottery: Lottery)
