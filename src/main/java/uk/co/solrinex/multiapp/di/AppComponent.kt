/*
 * Declares the app's Dagger component, built from AppModule and ViewModelModule and created with
 * the Application bound as an instance. It exposes the database and two repositories to code that
 * is not injected. It also has members-injection methods for a receiver, the activity and the
 * fragments that hold @Inject fields.
 */
package uk.co.solrinex.multiapp.di

import android.app.Application
import dagger.BindsInstance
import dagger.Component
import javax.inject.Singleton
import uk.co.solrinex.multiapp.data.local.db.AppDatabase
import uk.co.solrinex.multiapp.data.receivers.ReminderReceiver
import uk.co.solrinex.multiapp.data.repositories.LotteryRepository
import uk.co.solrinex.multiapp.data.repositories.TicketRepository
import uk.co.solrinex.multiapp.ui.checker.ballselection.BallSelectionFragment
import uk.co.solrinex.multiapp.ui.checker.main.CheckerFragment
import uk.co.solrinex.multiapp.ui.home.HomeFragment
import uk.co.solrinex.multiapp.ui.main.MainActivity
import uk.co.solrinex.multiapp.ui.numbergenerator.GeneratorHistoryFragment
import uk.co.solrinex.multiapp.ui.numbergenerator.NumberGeneratorFragment
import uk.co.solrinex.multiapp.ui.scanner.result.TicketScannerResultFragment

@Singleton
@Component(modules = [AppModule::class, ViewModelModule::class])
interface AppComponent {
    @Component.Factory
    interface Factory {
        fun create(@BindsInstance application: Application): AppComponent
    }

    fun database(): AppDatabase
    fun ticketRepository(): TicketRepository
    fun lotteryRepository(): LotteryRepository

    fun inject(receiver: ReminderReceiver)
    fun inject(activity: MainActivity)
    fun inject(fragment: HomeFragment)
    fun inject(fragment: NumberGeneratorFragment)
    fun inject(fragment: GeneratorHistoryFragment)
    fun inject(fragment: TicketScannerResultFragment)
    fun inject(fragment: BallSelectionFragment)
    fun inject(fragment: CheckerFragment)
}
