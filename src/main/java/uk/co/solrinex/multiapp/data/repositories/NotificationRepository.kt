/*
 * Reads the stored reminders and schedules a weekly alarm that sends a broadcast, carrying the
 * lottery's name, to ReminderReceiver. scheduleReminder only sets the alarm and writes no
 * ReminderEntity; the id passed in is the PendingIntent request code that identifies the alarm.
 */
package uk.co.solrinex.multiapp.data.repositories

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Calendar
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.data.local.db.AppDatabase
import uk.co.solrinex.multiapp.data.local.db.entities.ReminderEntity
import uk.co.solrinex.multiapp.data.receivers.ReminderReceiver

/** Draw reminders: stored in the database, delivered as weekly alarms to ReminderReceiver. */
@Singleton
class NotificationRepository @Inject constructor(private val db: AppDatabase) {

    suspend fun getReminders(): List<ReminderEntity> = withContext(Dispatchers.IO) { db.helloDao().getReminders() }

    /** Sets a weekly alarm for the next day (Calendar.DAY_OF_WEEK) at hour:minute. */
    fun scheduleReminder(context: Context, id: Int, lotteryName: String, day: Int, hour: Int, minute: Int) {
        val intent = Intent(context, ReminderReceiver::class.java)
            .putExtra(context.getString(R.string.argument_lottery), lotteryName)
        // With FLAG_UPDATE_CURRENT, scheduling again with the same id and an equal intent reuses
        // the PendingIntent with the new extras, and AlarmManager replaces the earlier alarm for
        // it.
        val pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val now = Calendar.getInstance()
        // Moves a copy of now to the given weekday of the current week at exactly hour:minute, and
        // adds one week if that moment has passed. For example, on a Wednesday at 18:00, Monday
        // 19:30 becomes next Monday, while Wednesday 19:30 stays today.
        val time = (now.clone() as Calendar).apply {
            set(Calendar.DAY_OF_WEEK, day)
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            if (before(now)) add(Calendar.WEEK_OF_YEAR, 1)
        }
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // INTERVAL_DAY * 7 repeats the alarm weekly from the first trigger; RTC_WAKEUP uses
        // wall-clock time and wakes the device.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time.timeInMillis, AlarmManager.INTERVAL_DAY * 7, pendingIntent)
    }
}
