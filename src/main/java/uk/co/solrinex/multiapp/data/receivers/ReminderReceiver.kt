/*
 * Handles two kinds of broadcast. After boot, it fetches reminders from the repository and
 * reschedules each one whose lottery is among the selected lotteries. Any other broadcast with
 * extras posts a reminder notification. That notification's title and body are localized strings
 * filled with the lottery name from the extras and the current time. Injection through the app
 * component must run first, because rescheduling uses the injected repository.
 */
package uk.co.solrinex.multiapp.data.receivers

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.LotteryResultsApp
import uk.co.solrinex.multiapp.data.local.prefs.AppPreferences
import uk.co.solrinex.multiapp.data.repositories.NotificationRepository
import uk.co.solrinex.multiapp.ui.main.MainActivity
import uk.co.solrinex.multiapp.util.format

class ReminderReceiver : BroadcastReceiver() {
    @Inject
    lateinit var notificationRepository: NotificationRepository

    private val tag = "ReminderReceiver"

    override fun onReceive(context: Context, intent: Intent) {
        (context.applicationContext as LotteryResultsApp).appComponent.inject(this)
        val action = intent.action
        if (action == Intent.ACTION_BOOT_COMPLETED) {
            rescheduleAlarms(context)
            return
        }

        // A non-boot broadcast without extras carries no lottery, so nothing is posted.
        if (intent.extras == null) return

        val lottery = intent.extras!!.getString(context.getString(R.string.argument_lottery)) ?: "lottery"
        val time = Date().format("HH:mm")

        val notificationTitle = String.format(context.getString(R.string.notification_reminderTitle), lottery)
        // The body has %@ placeholders: the first becomes the time and every remaining one becomes
        // the lottery, so a body like "Draw at %@ for %@" becomes "Draw at 19:30 for Pick3".
        var notificationBody = context.getString(R.string.notification_reminderBody).replaceFirst("%@", time)
        notificationBody = notificationBody.replace("%@", lottery)
        sendNotification(context, notificationTitle, notificationBody)
    }


    private fun sendNotification(context: Context, title: String, message: String) {

        // Both branches pass FLAG_IMMUTABLE; below M, FLAG_CANCEL_CURRENT also cancels any
        // existing matching pending intent and creates a new one.
        val contentIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(context, 0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getActivity(context, 0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        val channel = context.getString(R.string.notification_channel_id)

        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_app_notification_icon)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setColor(ContextCompat.getColor(context, R.color.colorPrimary))

        notification.setStyle(NotificationCompat.BigTextStyle())

        // The fixed id 10 means a new reminder replaces any earlier one still shown.
        NotificationManagerCompat.from(context)
            .notify(10, notification.build())
    }

    private fun rescheduleAlarms(context: Context) {
        // The launch returns at once, so the broadcast is kept pending until the reminders are
        // rescheduled.
        val pending = goAsync()
        GlobalScope.launch {
            notificationRepository.getReminders().forEach { reminder ->
                // Only reschedule when exactly one selected lottery matches the reminder
                AppPreferences.selectedLotteries.singleOrNull { it.id == reminder.lotteryId }?.let {
                    notificationRepository.scheduleReminder(context, reminder.id, it.localisedName(), reminder.day, reminder.hour, reminder.minute)
                }
            }
            // This releases the held broadcast once every reminder has been processed.
            pending.finish()
        }
    }
}
