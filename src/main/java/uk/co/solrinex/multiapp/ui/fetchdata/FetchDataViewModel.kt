/*
 * Fetches the remote hello data on an io thread and maps it into the hello and lottery stores. It
 * reports FETCHING, then COMPLETE or ERROR, through the status subject it gets from
 * HelloRepository. The subscription is kept in a disposable set that is cleared together with the
 * view model.
 */
package uk.co.solrinex.multiapp.ui.fetchdata

import android.app.Application
import android.util.Log
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import uk.co.solrinex.multiapp.data.repositories.HelloRepository
import uk.co.solrinex.multiapp.data.repositories.LotteryRepository

/** Fetches hello from the server, stores it, and reports the fetch's status through HelloRepository. */
class FetchDataViewModel @Inject constructor(
    private val helloRepository: HelloRepository,
    private val lotteryRepository: LotteryRepository,
    private val application: Application
) : ViewModel() {
    enum class FetchDataStatus { FETCHING, COMPLETE, ERROR }

    private val disposables = CompositeDisposable()

    fun fetchData() {
        val status = helloRepository.getFetchDataStatus()
        // FETCHING is pushed before the request starts, so observers see it even when the request
        // fails at once.
        status.onNext(FetchDataStatus.FETCHING)
        disposables.add(helloRepository.getRemoteHello(application, null)
            .subscribeOn(Schedulers.io())
            .map {
                helloRepository.mapHello(it)
                // A missing lottery list maps as empty. The disable flag counts only when
                // general.disable is exactly 1, so a null general means not disabled.
                lotteryRepository.mapLotteries(it.lotteries ?: listOf(), it.general?.disable == 1)
            }
            .subscribe({ status.onNext(FetchDataStatus.COMPLETE) }, {
                Log.e("FetchData", "hello failed", it)
                status.onNext(FetchDataStatus.ERROR)
            }))
    }

    override fun onCleared() {
        disposables.clear()
        super.onCleared()
    }
}
