package uk.co.solrinex.multiapp.di

import android.app.Application
import dagger.BindsInstance
import dagger.Component
import javax.inject.Singleton
import uk.co.solrinex.multiapp.data.receivers.ReminderReceiver
import uk.co.solrinex.multiapp.data.repositories.TicketRepository
import uk.co.solrinex.multiapp.ui.checker.main.CheckerFragment
import uk.co.solrinex.multiapp.ui.home.HomeFragment
import uk.co.solrinex.multiapp.ui.main.MainActivity

@Singleton
@Component(modules = [AppModule::class, ViewModelModule::class])
interface AppComponent {
    @Component.Factory
    interface Factory {
        fun create(@BindsInstance application: Application): AppComponent
    }

    fun inject(receiver: ReminderReceiver)
    fun inject(activity: MainActivity)
    fun inject(fragment: HomeFragment)
    fun inject(fragment: CheckerFragment)
    fun ticketRepository(): TicketRepository
}
