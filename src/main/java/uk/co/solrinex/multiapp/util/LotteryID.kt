package uk.co.solrinex.multiapp.util

/** Server ids of lotteries that have rules of their own. */
enum class LotteryID(val rawValue: Long) {
    MAWheelOfLuck(36L),
    JerseyCash5(37L)
}
