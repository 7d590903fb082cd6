package uk.co.solrinex.multiapp.data.model.lottery

/** A prize tier: how many main and bonus balls match, and whether a multiplier ball matched. */
data class PrizeMatchConfig(val main: Int, val bonus: Int = 0, val multiplier: Boolean = false)
