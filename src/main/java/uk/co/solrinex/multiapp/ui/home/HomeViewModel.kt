package uk.co.solrinex.multiapp.ui.home

import android.app.Application
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.solrinex.multiapp.data.local.db.entities.MessageEntity
import uk.co.solrinex.multiapp.data.local.prefs.AppPreferences
import uk.co.solrinex.multiapp.data.model.items.HomeAdapterItem
import uk.co.solrinex.multiapp.data.model.items.HomeAdapterItem.HomeItemType
import uk.co.solrinex.multiapp.data.model.lottery.Lottery
import uk.co.solrinex.multiapp.data.repositories.AdRepository
import uk.co.solrinex.multiapp.data.repositories.HelloRepository
import uk.co.solrinex.multiapp.data.repositories.LotteryRepository
import uk.co.solrinex.multiapp.ui.fetchdata.FetchDataViewModel

class HomeViewModel @Inject constructor(private val helloRepository: HelloRepository,
                                        private val lotteryRepository: LotteryRepository,
                                        private val adRepository: AdRepository,
                                        private val application: Application)
    : ViewModel() {
    private val disposables = CompositeDisposable()

    val fetchDataStatus = helloRepository.getFetchDataStatus()
    val updateCheckPublisher = PublishSubject.create<Boolean>()

    val homeItems: MutableLiveData<ArrayList<HomeAdapterItem>> = MutableLiveData()
    private var loadJob: Job? = null

    init {
        Log.d("Back", "Home View Model Init")
        disposables.add(helloRepository.getFetchDataStatus()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { when(it) {
                    // Rebuilds the list whenever a fetch completes. The unconditional call below
                    // fills the screen even if COMPLETE never arrives.
                    FetchDataViewModel.FetchDataStatus.COMPLETE -> loadData()
                    else -> {} // do nothing
                } }
                .subscribe({ /* no-op */ }, { Log.e("FetchError", "Error observing", it) }))

        loadData() // Always load data initially
    }

    fun loadData() {
        // A load that starts replaces one still running, so the list shows what the latest load read.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Not cancelled part-way: the new lotteries it remembers are announced and fetched.
            withContext(NonCancellable) { addNewLotteries() }

            val itemsList = arrayListOf<HomeAdapterItem>()

            val isTicketScannerEnabled = helloRepository.isTicketScannerEnabled()

            val messageItem: MessageEntity? = helloRepository.getMessage()

            val updateCheckItem: Date? = helloRepository.getLastUpdated()

            // First, collect and map all ads into HomeAdapterItem types
            var bannerAds = adRepository.getBannerAds().map {
                // Positions arrive as strings such as "p3", which becomes 3. toInt() throws if
                // what follows the "p" is not an integer.
                HomeAdapterItem.BannerAdItem(it.position.removePrefix("p").toInt(), it.url, it.source)
            }

            // AdMob handling
            val adMob = adRepository.getAdMob()

            // Decide whether an AdMob banner is added at position 2
            if (adMob != null) {
                val alreadyHasPosition2 = bannerAds.any { it.position == 2 }

                // Mode 1 adds AdMob only when no other banner ads exist. Mode 2 adds it unless
                // slot 2 is taken. Any other mode adds nothing.
                if (adMob.mode == 1 && bannerAds.isEmpty()) {
                    Log.d("Admob","mode 1")
                    bannerAds += HomeAdapterItem.BannerAdItem(2, "admob", "admob")
                } else if (adMob.mode == 2 && !alreadyHasPosition2) {
                    Log.d("Admob","mode 2")
                    bannerAds += HomeAdapterItem.BannerAdItem(2, "admob", "admob")
                } else {
                    Log.d("Admob","mode 3")
                }
            }

            // Copy of filter included lotteries
            val lotteryItems = lotteryRepository.getAllIncluded()
                    .sortedBy { it.order }
                    .map {
                        val latestResults = lotteryRepository.getLatestResults(it.id)

                        // Match the stored lottery to its single Lottery enum entry
                        val correspondingEnumLottery = Lottery.values().singleOrNull { el -> el.id == it.id }

                        if (correspondingEnumLottery != null) {
                            if (latestResults != null) {
                                val result = HomeAdapterItem.LatestResultItem(correspondingEnumLottery, it.order,
                                        it.drawCountdown, latestResults)
                                result.nextJackpot = lotteryRepository.getNextJackpots(it.id, AppPreferences.selectedCountry.id)
                                // Or if not found for the selected country, fall back to country id 1
                                if (result.nextJackpot == null) {
                                    // Country id 1 is the fallback when the selected country has
                                    // no jackpot.
                                    result.nextJackpot = lotteryRepository.getNextJackpots(it.id, 1)
                                }
                                // Attach the ticket, if any
                                result.ticket = lotteryRepository.getTickets(it.id)
                                return@map result
                            } else {
                                // No results yet, use generic PlaceholderItem
                                return@map HomeAdapterItem.PlaceholderItem(correspondingEnumLottery.getLogo())
                            }
                        } else {
                            // Unknown lottery, left out of the list
                            return@map null
                        }
                    }
                    .filterNotNull()

            // itemsList is still empty here, so the message is always the first item.
            if (messageItem != null && messageItem.label.isNotEmpty()) {
                // Message goes first
                Log.e("MESSAGE", "Message is ${messageItem.label} to ${messageItem.url}")
                itemsList.add(HomeAdapterItem(HomeItemType.MESSAGE).apply {
                    this.messageItem = HomeAdapterItem.MessageItem(messageItem.label, messageItem.url) })
            }

            lotteryItems.forEach {
                when (it) {
                    is HomeAdapterItem.LatestResultItem ->
                        itemsList.add(HomeAdapterItem(HomeItemType.RESULT).apply { resultItem = it })
                    is HomeAdapterItem.PlaceholderItem ->
                        itemsList.add(HomeAdapterItem(HomeItemType.PLACEHOLDER).apply { placeholderItem = it })
                    else -> { /* no op */ }
                }
            }

            val disabled = helloRepository.isDisabled()

            // When disabled, configured banner ads are ignored and only an AdMob slot-2 ad is
            // placed, whenever an AdMob config exists, whatever its mode.
            if (!disabled) {
                bannerAds.forEach {
                    val newPosition = getAdPosition(itemsList, it.position)

                    itemsList.add(newPosition, HomeAdapterItem(HomeItemType.BANNER_AD).apply {
                        bannerAdItem = it })
                }
            } else {
                val ads = if (adMob != null)
                    listOf(HomeAdapterItem.BannerAdItem(2, "admob", "admob"))
                else
                    listOf()

                ads.forEach {
                    val newPosition = getAdPosition(itemsList, it.position)

                    itemsList.add(newPosition, HomeAdapterItem(HomeItemType.BANNER_AD).apply {
                        bannerAdItem = it })
                }
            }

            // Appended after the ads are inserted, so the update check always stays last and never
            // shifts an ad index.
            itemsList.add(HomeAdapterItem(HomeItemType.UPDATE_CHECK).apply {
                this.updateCheckItem = HomeAdapterItem.UpdateCheckItem(updateCheckItem) {
                    updateCheckPublisher.onNext(true)
                }
            })

            // postValue may be called from any thread. Posts made before the observer runs
            // collapse to the last value.
            homeItems.postValue(itemsList)
        }
    }

    /**
     * Maps a configured ad slot to an insert index in the list as it stands now. Each inserted ad
     * shifts later indexes, so the order of bannerAds matters. With no RESULT items,
     * indexOfFirst/indexOfLast return -1, so slot 2 gives 0 and the default slot gives 1. An index
     * past the end of the list becomes the end, so the ad goes last.
     */
    private fun getAdPosition(itemsList: ArrayList<HomeAdapterItem>, position: Int): Int {
        return when (position) {
            1 -> 0
            // Slot 2 goes right after the first result. For example, [MESSAGE, RESULT, RESULT]
            // gives 1 + 1 = 2.
            2 -> 1 + itemsList.indexOfFirst { it.type == HomeItemType.RESULT }
            3 -> {
                val resultCount = itemsList.count { it.type == HomeItemType.RESULT }

                // With exactly one result, a slot-3 ad follows any ads already inserted rather
                // than a result.
                if (resultCount == 1) {
                    // Position pos-3 ad after the last banner ad, or at the top if there is none
                    itemsList.indexOfLast { it.type == HomeItemType.BANNER_AD } + 1
                } else {
                    if (itemsList.isEmpty()) {
                        return 0 // Nothing to place the ad after
                    }

                    val results = itemsList.filter { it.type == HomeItemType.RESULT }
                    val secondResult = results.drop(1).firstOrNull()

                    // For example, [MESSAGE, RESULT, RESULT, RESULT] gives 2 + 2 = 4, leaving one
                    // item between the second result and the ad.
                    if (secondResult != null) {
                        // Insert ad two places after the second result
                        itemsList.indexOf(secondResult) + 1 + 1
                    } else {
                        // Fewer than two results
                        0
                    }
                }
            }
            else -> {
                // Two places after the last result
                2 + (itemsList.indexOfLast { it.type == HomeItemType.RESULT })
            }
        }.coerceAtMost(itemsList.size)
    }

    private suspend fun addNewLotteries() {
        val newLotteries = lotteryRepository.addNewLotteries()

        if (newLotteries.isNotEmpty()) {
            Toast.makeText(application.applicationContext, "${newLotteries.firstOrNull()?.localisedName()} lottery added", Toast.LENGTH_LONG).show()
            // Refetches remote data and maps lotteries, then rebuilds the list. That rebuild calls
            // addNewLotteries again, and it refreshes once more only if more lotteries come back.
            disposables.add(helloRepository.getRemoteHello(application.applicationContext, null)
                    .map { lotteryRepository.mapLotteries(it.lotteries ?: listOf(), it.general?.disable == 1) }
                    .subscribeOn(Schedulers.io())
                    .subscribe({ loadData() }, { Log.e(javaClass.name, "addNewLotteries refresh", it) }))
        }
    }

    override fun onCleared() {
        Log.d("Back", "Disposing VM")
        // Stops the fetch-status and refresh subscriptions, so they can no longer trigger loadData
        // after the ViewModel is cleared.
        disposables.clear()

        super.onCleared()
    }
}
