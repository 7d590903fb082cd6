/*
 * Hosts the navigation graph, connects four tab buttons to their destinations and starts the data
 * fetch on a fresh launch. Dagger injection runs before super.onCreate, so the factory is ready
 * for any view model that restored fragments ask for.
 */
package uk.co.solrinex.multiapp.ui.main

import android.os.Bundle
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import javax.inject.Inject
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.LotteryResultsApp
import uk.co.solrinex.multiapp.di.ViewModelFactory
import uk.co.solrinex.multiapp.ui.fetchdata.FetchDataViewModel

/** Hosts the screens; fetches the server's data when the app starts. */
class MainActivity : FragmentActivity(R.layout.activity_main) {
    @Inject
    lateinit var viewModelFactory: ViewModelFactory

    /**
     * Looked up on every access instead of being cached, because the host fragment exists only
     * once the layout has been created.
     */
    private val navController: NavController
        get() = (supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment).navController

    override fun onCreate(savedInstanceState: Bundle?) {
        (application as LotteryResultsApp).appComponent.inject(this)
        // The injection above must come first, because restored fragments may ask
        // defaultViewModelProviderFactory for view models during super.onCreate.
        super.onCreate(savedInstanceState)
        // Skipped when the activity is recreated from saved state, so a rotation does not start a
        // second fetch.
        if (savedInstanceState == null) {
            ViewModelProvider(this, viewModelFactory)[FetchDataViewModel::class.java].fetchData()
        }
        mapOf(R.id.tabHome to R.id.homeFragment, R.id.tabChecker to R.id.checkerFragment,
            R.id.tabGenerator to R.id.numberGeneratorFragment, R.id.tabScanner to R.id.ticketScannerFragment).forEach { (tab, destination) ->
            findViewById<Button>(tab).setOnClickListener { navController.navigate(destination) }
        }
    }

    /** Activity-scoped view models, such as the checker's SharedViewModel, come from Dagger too. */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = viewModelFactory

    /**
     * Returns false while the host has no current destination.
     */
    fun isAtHome(): Boolean = navController.currentDestination?.id == R.id.homeFragment
}
