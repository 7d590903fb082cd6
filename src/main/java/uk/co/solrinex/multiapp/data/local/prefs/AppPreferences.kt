/*
 * Wraps one private SharedPreferences file in typed properties that fall back to defaults when a
 * key is absent. init must run before any property is used, since prefs is lateinit;
 * LotteryResultsApp calls it in onCreate. Setters use apply, so a new value is visible at once in
 * memory while the disk write happens in the background.
 */
package uk.co.solrinex.multiapp.data.local.prefs

import android.content.Context
import android.content.SharedPreferences
import java.util.Date
import uk.co.solrinex.multiapp.data.model.enums.Country
import uk.co.solrinex.multiapp.data.model.lottery.Lottery
import uk.co.solrinex.multiapp.data.model.lottery.LotteryList
import uk.co.solrinex.multiapp.util.LocaleHelper

/** The app's settings and the small values the server hands out, kept in SharedPreferences. */
object AppPreferences {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
    }

    /** The lotteries the user follows; all of LotteryList until the user picks. */
    val selectedLotteries: List<Lottery>
        get() = prefs.getStringSet("selected_lotteries", null)
            ?.let { ids -> Lottery.values().filter { it.id.toString() in ids } }
            ?: LotteryList.lotteries

    /**
     * Matches the stored code against each Country code; a missing or unknown code, such as "FR",
     * falls back to US.
     */
    val selectedCountry: Country
        get() = Country.values().firstOrNull { it.code == prefs.getString("selected_country", null) } ?: Country.US

    /**
     * When the user has picked no language, falls back to LocaleHelper.getLanguage().
     */
    fun getSelectedLanguage(): String = prefs.getString("selected_language", null) ?: LocaleHelper.getLanguage()

    /**
     * Stored as the lottery id, with -1 meaning none; no Lottery uses -1, so setting null reads
     * back as null.
     */
    var numberGeneratorLastSelectedLottery: Lottery?
        get() = Lottery.values().firstOrNull { it.id == prefs.getLong("generator_last_lottery", -1) }
        set(value) = prefs.edit().putLong("generator_last_lottery", value?.id ?: -1).apply()

    var key: String?
        get() = prefs.getString("key", null)
        set(value) = prefs.edit().putString("key", value).apply()

    var disabled: Boolean
        get() = prefs.getBoolean("disabled", false)
        set(value) = prefs.edit().putBoolean("disabled", value).apply()

    var ticketScannerEnabled: Boolean
        get() = prefs.getBoolean("ticket_scanner_enabled", true)
        set(value) = prefs.edit().putBoolean("ticket_scanner_enabled", value).apply()

    /**
     * 0 means unset: a null write stores 0, and the getter turns any value not above 0 back into
     * null, while 1700000000000 reads back as that Date.
     */
    var lastUpdated: Date?
        get() = prefs.getLong("last_updated", 0).takeIf { it > 0 }?.let { Date(it) }
        set(value) = prefs.edit().putLong("last_updated", value?.time ?: 0).apply()

    /** Ids of the lotteries the app has already announced; null before the first run. */
    var knownLotteryIds: Set<String>?
        get() = prefs.getStringSet("known_lotteries", null)
        set(value) = prefs.edit().putStringSet("known_lotteries", value).apply()
}
