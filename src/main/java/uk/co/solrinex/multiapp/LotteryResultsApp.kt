/*
 * Sets up process-wide state when the app starts: preferences first, then the dependency graph,
 * then the channel that draw notifications post to.
 */
package uk.co.solrinex.multiapp

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.data.local.prefs.AppPreferences
import uk.co.solrinex.multiapp.di.AppComponent
import uk.co.solrinex.multiapp.di.DaggerAppComponent

class LotteryResultsApp : Application() {
    lateinit var appComponent: AppComponent

    override fun onCreate() {
        super.onCreate()
        // Must stay first, since prefs in AppPreferences is lateinit and any read before init
        // throws.
        AppPreferences.init(this)
        appComponent = DaggerAppComponent.factory().create(this)
        // Notification channels exist only from API 26 (O); older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(getString(R.string.notification_channel_id), getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH)
            )
        }
    }
}
