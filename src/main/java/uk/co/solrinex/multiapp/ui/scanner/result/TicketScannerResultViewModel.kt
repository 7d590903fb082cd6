/*
 * Sends a scanned ticket URL to the ticket repository and turns the reply into display items
 * posted to result. checkTicket does the request on the IO scheduler and handles the reply on the
 * main thread. It maps each draw to a TicketScannerResultItem that holds its lines as draw items,
 * and it posts nothing when the lottery id is not recognised. A 401 or 404 on the first try
 * refreshes hello and retries once; other failures post an empty list. All subscriptions share one
 * CompositeDisposable that onCleared clears, and an advert load starts at construction.
 */
package uk.co.solrinex.multiapp.ui.scanner.result

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.text.DecimalFormat
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.launch
import uk.co.solrinex.multiapp.data.model.items.BallItem
import uk.co.solrinex.multiapp.data.model.items.HomeAdapterItem
import uk.co.solrinex.multiapp.data.model.items.TicketScannerResultDrawItem
import uk.co.solrinex.multiapp.data.model.items.TicketScannerResultItem
import uk.co.solrinex.multiapp.data.model.lottery.Lottery
import uk.co.solrinex.multiapp.data.repositories.AdRepository
import uk.co.solrinex.multiapp.data.repositories.HelloRepository
import uk.co.solrinex.multiapp.data.repositories.TicketRepository
import uk.co.solrinex.multiapp.util.toResultDate

class TicketScannerResultViewModel @Inject constructor(
    private val ticketRepository: TicketRepository,
    private val helloRepository: HelloRepository,
    internal val adRepository: AdRepository

) : ViewModel(){

    private val tag = "TicketScannerResultVM"

    private val disposables = CompositeDisposable()

    val result = MutableLiveData<List<TicketScannerResultItem>>()

    /**
     * Starts as a banner item with id 1 and empty strings; loadAdvertInScope is handed this view
     * model.
     */
    var advert = HomeAdapterItem.BannerAdItem(1, "", "")

    /**
     * retries counts the reauth attempts already made; callers leave it at 0.
     */
    fun checkTicket(context: Context, url: String, retries: Int = 0) {
        Log.i("TICKETCHECK", "ticket check making request")
        val ticketSingle = ticketRepository.checkTicket(HelloRepository.getUserAgent(context), url)
        disposables.add(ticketSingle
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                Log.i("TICKETCHECK", "Ticket Response Received")
                val resultItems = mutableListOf<TicketScannerResultItem>()
                // singleOrNull gives null when no Lottery, or more than one, has this id, and in
                // that case result is not set at all.
                val lottery = Lottery.values().singleOrNull { it.id == response.lotteryId }
                if (lottery != null) {

                    response.draws.forEach {
                        // The flag is true when the line has numeric balls, and a missing match
                        // counts as false. With no numeric balls, the first non-numeric value gets
                        // a space after every character but the last, so "AB12" becomes "A B 1 2".
                        val scannerResultDrawItems = it.lines.map { TicketScannerResultDrawItem(it.name,
                            !it.ballsInt.isNullOrEmpty(),
                            it.ballsInt?.map { BallItem.Match(it.match ?: false,  false, it.value, it.id,lottery)} ?: mutableListOf()
                            // Non-numeric lines are only shown when there are no numeric balls, with a space between characters
                            , if (it.ballsInt.isNullOrEmpty()) it.ballsNonInt?.firstOrNull()?.value?.replace(".(?!$)".toRegex(), "$0 ") ?: "" else "",
                            it.message, it.won)
                        }
                        // The draw number is grouped in thousands, so 12345 becomes "12,345", and
                        // a null number shows as "0".
                        val scannerResultItem = TicketScannerResultItem(lottery.getLogo(), DecimalFormat("#,###").format(it.drawNumber ?: 0), toResultDate(it.resultDate, lottery.showTimeForResults), scannerResultDrawItems)
                        resultItems += scannerResultItem
                    }
                    // Posted once, after all draws are mapped; a reply with no draws posts an
                    // empty list.
                    result.value = resultItems
                }
            }, { error ->
                Log.i("TICKETCHECK", "ticket response error retry($retries), $error")
                // Allows one reauth retry: a 401 or 404 refreshes hello and then repeats the check
                // with retries + 1, and a second failure or a failed refresh posts an empty list.
                val maxRetries = 1
                // For example, a first call (retries 0) that gets a 401 refreshes hello and calls
                // checkTicket with retries 1; if that call then gets a 404, 1 < 1 fails, so an
                // empty list is posted.
                if (retries < maxRetries &&
                    error is HttpException &&
                    error.code() in arrayOf(401, 404)
                ) {
                    Log.i("TICKETCHECK", "Making reauth Hello")
                    // mapHello is applied to the fresh reply on the IO thread before the retry is
                    // scheduled on the main thread.
                    disposables.add(helloRepository.getRemoteHello(context, Date())
                        .subscribeOn(Schedulers.io())
                        .map { response ->
                            helloRepository.mapHello(response)
                            response
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ response ->
                            checkTicket(context, url, retries + 1)
                        }, {
                            // A failed hello refresh ends the check with an empty list, just as a
                            // second failure does.
                            result.value = emptyList()
                            it.printStackTrace()
                        }))
                } else {
                    result.value = emptyList()
                    Log.e(tag, "Error checking ticket", error)
                }
            }))
    }

    fun loadAdvert(repo: HelloRepository) {
        // Launched in viewModelScope, so the load is cancelled when the view model is cleared.
        viewModelScope.launch {
            loadAdvertInScope(repo, this@TicketScannerResultViewModel)
        }
    }

    init {
        // Init blocks run after the property initializers above, so advert and the repositories
        // are already set here.
        loadAdvert(helloRepository)
    }

    override fun onCleared() {
        // Stops a ticket check or hello refresh still running when the screen closes.
        disposables.clear()
        super.onCleared()
    }
}
