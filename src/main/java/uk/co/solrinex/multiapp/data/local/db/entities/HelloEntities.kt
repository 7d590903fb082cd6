package uk.co.solrinex.multiapp.data.local.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The message the home screen shows first. */
@Entity(tableName = "messages")
data class MessageEntity(val label: String, val url: String?, @PrimaryKey val id: Int = 0)

/** A banner advert; position is its slot, such as "p3". */
@Entity(tableName = "banner_ads")
data class BannerAdEntity(val position: String, val url: String?, val source: String?, @PrimaryKey(autoGenerate = true) val id: Long = 0)

@Entity(tableName = "admob")
data class AdMobEntity(val mode: Int, @PrimaryKey val id: Int = 0)

/** A draw reminder: day is a Calendar.DAY_OF_WEEK value. */
@Entity(tableName = "reminders")
data class ReminderEntity(val lotteryId: Long, val day: Int, val hour: Int, val minute: Int, @PrimaryKey(autoGenerate = true) val id: Int = 0)
