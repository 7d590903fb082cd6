package uk.co.solrinex.multiapp.data.model.enums

/** The languages the app's texts come in, by ISO 639-1 code. */
enum class Language(val code: String) {
    English("en"),
    Spanish("es")
}
