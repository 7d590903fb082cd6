package uk.co.solrinex.multiapp.ui.checker.ballselection

import uk.co.solrinex.multiapp.data.model.items.LotteryCarouselItem

/** Puts the fragment's edited lottery first; the rest keep their order. */
class ItemComparator(private val fragment: BallSelectionFragment) : Comparator<LotteryCarouselItem> {
    override fun compare(a: LotteryCarouselItem, b: LotteryCarouselItem) =
        compareValues(b.lottery == fragment.editedLottery, a.lottery == fragment.editedLottery)
}
