package uk.co.solrinex.multiapp.data.model.lottery

import uk.co.solrinex.multiapp.data.local.prefs.AppPreferences

object LotteryList {

    /**
     * List of all lotteries (a new list on every access)
     * Add or remove lotteries from the array to show that many lotteries on the list
     * or remove all items from this array for no lotteries at all
     * expected order: first item in array will be displayed first on the list
     */
    val lotteries: List<Lottery>
        get() = listOf(
            Lottery.Pick3
        )

    /**
     * Always returns an empty list, so allRaffleItems gives an empty list and
     * allRaffleItemsAsString gives "".
     */
    fun getRaffles(): List<Lottery> {
        return emptyList()
    }

    fun allRaffleItems(): ArrayList<String> {
        return ArrayList(getRaffles().filter {
            // A raffle with no dominantCountry is kept for every country; otherwise only when it
            // equals the selected country.
            it.dominantCountry?.equals(AppPreferences.selectedCountry) ?: true
        }
            .map {
                "${it.id}"
            })
    }

    fun allRaffleItemsAsString(): String {
        var result = ""
        // Joins ids with commas and no trailing comma: ids 3 and 7 give "3,7". No country filter
        // applies here.
        getRaffles().map { it.id }.forEach { id ->
            if (result.isNotEmpty()) {
                result += ","
            }
            result += "$id"
        }

        return result
    }
}
