/*
 * Tests ReminderReceiver, once directly and once through a boot broadcast, and reads the outcome
 * from Robolectric's shadow notification and alarm managers. The first test checks the
 * notification built for the lottery named in the intent extra. The second stores two reminders in
 * Room and expects the boot broadcast to schedule exactly one repeating alarm.
 */
package uk.co.solrinex.multiapp.data

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.solrinex.multiapp.LotteryResultsApp
import uk.co.solrinex.multiapp.TestServer
import uk.co.solrinex.multiapp.data.local.db.entities.ReminderEntity
import uk.co.solrinex.multiapp.data.receivers.ReminderReceiver

@RunWith(RobolectricTestRunner::class)
class ReminderReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<LotteryResultsApp>()

    @Test
    fun reminderBroadcastPostsTheNotification() {
        ReminderReceiver().onReceive(app, Intent().putExtra("lottery", "Pick 3"))
        // The notification is looked up by the id the receiver posts it under.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(10)
        assertEquals("Pick 3 draw reminder", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        val body = notification.extras.getString(NotificationCompat.EXTRA_TEXT)!!
        // The time in the body is matched as any HH:mm, so the test does not depend on the clock.
        assertTrue(body, Regex("It is \\d\\d:\\d\\d and the Pick 3 draw is coming up. Good luck with your Pick 3 tickets!").matches(body))
    }

    @Test
    fun bootReschedulesTheRemindersOfSelectedLotteries() {
        val reminders = app.appComponent.database().helloDao()
        // Room rejects queries on the main thread, so the inserts run on the IO dispatcher.
        TestServer.io {
            reminders.insertReminder(ReminderEntity(5, 7, 19, 0))
            reminders.insertReminder(ReminderEntity(99, 7, 19, 0))
        }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)) // delivered to the manifest's receiver
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // The boot work is asynchronous, so the test polls until an alarm appears.
        TestServer.waitFor { alarms.scheduledAlarms.isNotEmpty() }
        // single() fails if the reminder for lottery 99 was scheduled as well.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals("Pick 3", shadowOf(alarm.operation).savedIntent.getStringExtra("lottery"))
        // The alarm repeats every seven days.
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.interval)
    }
}
