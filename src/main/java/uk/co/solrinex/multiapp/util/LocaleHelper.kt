package uk.co.solrinex.multiapp.util

import java.util.Locale

object LocaleHelper {
    /** The device's language as an ISO 639-1 code, such as "en". */
    fun getLanguage(): String = Locale.getDefault().language
}
