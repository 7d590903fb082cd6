/*
 * Creates view models through Dagger. ViewModelModule binds each view model class into a map keyed
 * by its class through ViewModelKey. ViewModelFactory looks up the requested class in that map and
 * asks its Provider for an instance. To be built this way, a view model needs an entry in
 * ViewModelModule and an @Inject constructor.
 */
package uk.co.solrinex.multiapp.di

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import dagger.Binds
import dagger.MapKey
import dagger.Module
import dagger.multibindings.IntoMap
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlin.reflect.KClass
import uk.co.solrinex.multiapp.ui.checker.SharedViewModel
import uk.co.solrinex.multiapp.ui.checker.ballselection.BallSelectionViewModel
import uk.co.solrinex.multiapp.ui.fetchdata.FetchDataViewModel
import uk.co.solrinex.multiapp.ui.home.HomeViewModel
import uk.co.solrinex.multiapp.ui.numbergenerator.NumberGeneratorViewModel
import uk.co.solrinex.multiapp.ui.scanner.result.TicketScannerResultViewModel

/** Builds the app's view models through Dagger. */
@Singleton
class ViewModelFactory @Inject constructor(
    private val creators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>
) : ViewModelProvider.Factory {
    /**
     * Lookup is by exact class, so an unbound class, including a subclass of a bound one, throws
     * IllegalArgumentException. ViewModelProvider calls create only when its store has no instance
     * for that class yet.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        (creators[modelClass] ?: throw IllegalArgumentException("No view model $modelClass")).get() as T
}

@MapKey
annotation class ViewModelKey(val value: KClass<out ViewModel>)

@Module
abstract class ViewModelModule {
    @Binds @IntoMap @ViewModelKey(FetchDataViewModel::class)
    abstract fun fetchData(vm: FetchDataViewModel): ViewModel

    @Binds @IntoMap @ViewModelKey(HomeViewModel::class)
    abstract fun home(vm: HomeViewModel): ViewModel

    @Binds @IntoMap @ViewModelKey(BallSelectionViewModel::class)
    abstract fun ballSelection(vm: BallSelectionViewModel): ViewModel

    @Binds @IntoMap @ViewModelKey(SharedViewModel::class)
    abstract fun shared(vm: SharedViewModel): ViewModel

    @Binds @IntoMap @ViewModelKey(TicketScannerResultViewModel::class)
    abstract fun ticketScannerResult(vm: TicketScannerResultViewModel): ViewModel

    @Binds @IntoMap @ViewModelKey(NumberGeneratorViewModel::class)
    abstract fun numberGenerator(vm: NumberGeneratorViewModel): ViewModel
}
