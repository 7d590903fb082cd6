/*
 * Talks to the server's hello endpoint and stores what it returns: the key and ticket scanner
 * setting go to AppPreferences, while the message and adverts go to Room. getRemoteHello only
 * builds the request Single. mapHello takes a response and does blocking database work, so it must
 * run off the main thread. fetchDataStatus is one BehaviorSubject shared by everyone who observes
 * the fetch.
 */
package uk.co.solrinex.multiapp.data.repositories

import android.content.Context
import android.os.Build
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import java.util.Date
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.co.solrinex.multiapp.data.local.db.AppDatabase
import uk.co.solrinex.multiapp.data.local.db.entities.AdMobEntity
import uk.co.solrinex.multiapp.data.local.db.entities.BannerAdEntity
import uk.co.solrinex.multiapp.data.local.db.entities.MessageEntity
import uk.co.solrinex.multiapp.data.local.prefs.AppPreferences
import uk.co.solrinex.multiapp.data.remote.response.HelloResponse
import uk.co.solrinex.multiapp.data.remote.services.WebService
import uk.co.solrinex.multiapp.ui.fetchdata.FetchDataViewModel

/** The server's hello: the key, settings, message and adverts it brings, and the fetch's status. */
@Singleton
class HelloRepository @Inject constructor(private val db: AppDatabase, private val webService: WebService) {

    /**
     * Created with no initial value, so a subscriber gets nothing until a status is pushed, and
     * afterwards receives the latest status as soon as it subscribes.
     */
    private val fetchDataStatus = BehaviorSubject.create<FetchDataViewModel.FetchDataStatus>()

    /**
     * Hands out the subject itself, so callers can both push statuses and observe them.
     */
    fun getFetchDataStatus(): BehaviorSubject<FetchDataViewModel.FetchDataStatus> = fetchDataStatus

    suspend fun isTicketScannerEnabled(): Boolean = AppPreferences.ticketScannerEnabled

    suspend fun getMessage(): MessageEntity? = withContext(Dispatchers.IO) { db.helloDao().getMessage() }

    suspend fun getLastUpdated(): Date? = AppPreferences.lastUpdated

    suspend fun isDisabled(): Boolean = AppPreferences.disabled

    /** Asks the server for hello; since is the time of the data the app wants refreshed, if any. */
    fun getRemoteHello(context: Context, since: Date?): Single<HelloResponse> =
        webService.hello("${AppPreferences.getSelectedLanguage()}-${AppPreferences.selectedCountry.code}", since?.time, getUserAgent(context))

    /** Stores the key, settings, message and adverts of a hello. */
    fun mapHello(response: HelloResponse) {
        // Saved before the transaction, so the new key stays stored even if a database write below
        // throws.
        AppPreferences.key = response.key
        // Only a hello that has a general block changes the scanner flag; without one, the
        // previous value stays.
        response.general?.let { AppPreferences.ticketScannerEnabled = it.ticketScanner == 1 }
        val dao = db.helloDao()
        // Makes the deletes and inserts atomic, so readers never see an emptied table halfway
        // through, and an exception rolls every step back.
        db.runInTransaction {
            dao.deleteMessage()
            response.message?.let { dao.insertMessage(MessageEntity(it.label, it.url)) }
            dao.deleteBannerAds()
            // A missing list inserts nothing, which leaves banner_ads empty after the delete.
            dao.insertBannerAds((response.bannerAds ?: listOf()).map { BannerAdEntity(it.position, it.url, it.source) })
            dao.deleteAdMob()
            response.adMob?.let { dao.insertAdMob(AdMobEntity(it.mode)) }
        }
        // Reached only if the transaction succeeded, since an exception from it skips this line.
        AppPreferences.lastUpdated = Date()
    }

    companion object {
        /**
         * Builds the package name, a slash and the app's versionName, followed by the Android
         * release in parentheses.
         */
        fun getUserAgent(context: Context): String =
            "${context.packageName}/${context.packageManager.getPackageInfo(context.packageName, 0).versionName} (Android ${Build.VERSION.RELEASE})"
    }
}
