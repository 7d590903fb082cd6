package uk.co.solrinex.multiapp.data.model.enums

/** The countries the server keeps jackpots for; id 1 is the fallback country. */
enum class Country(val id: Int, val code: String) {
    US(1, "US"),
    GB(2, "GB")
}
