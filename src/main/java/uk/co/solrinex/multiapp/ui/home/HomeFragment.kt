/*
 * Shows HomeViewModel's items in a vertical list. When the view model signals an update check, the
 * activity-scoped FetchDataViewModel is asked to fetch again.
 */
package uk.co.solrinex.multiapp.ui.home

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.LotteryResultsApp
import uk.co.solrinex.multiapp.ui.base.BaseFragment
import uk.co.solrinex.multiapp.ui.fetchdata.FetchDataViewModel

/** The first screen: HomeViewModel's list; the update check asks the activity's fetch again. */
class HomeFragment : BaseFragment<HomeViewModel>(R.layout.fragment_home) {
    private val adapter = HomeAdapter()

    override fun inject() {
        (requireContext().applicationContext as LotteryResultsApp).appComponent.inject(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<RecyclerView>(R.id.homeRecycler).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@HomeFragment.adapter
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun observeVm() {
        vm.homeItems.observe(viewLifecycleOwner) { adapter.submit(it, requireActivity()) }
        // Scoped to the activity, so this is the same FetchDataViewModel instance that
        // MainActivity's onCreate uses.
        val fetchData = ViewModelProvider(requireActivity(), viewModelFactory)[FetchDataViewModel::class.java]
        // The signal moves to the main thread before fetchData runs, and the subscription goes
        // into the base class's disposables.
        disposables.add(vm.updateCheckPublisher.observeOn(AndroidSchedulers.mainThread()).subscribe { fetchData.fetchData() })
    }
}
