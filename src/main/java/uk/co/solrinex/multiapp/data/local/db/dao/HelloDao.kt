/*
 * Room queries for the single-row message and AdMob tables, the banner advert list and reminders.
 * Message and AdMob rows have a fixed default id of 0, so callers clear the table and then insert,
 * and REPLACE overwrites any row left with the same id.
 */
package uk.co.solrinex.multiapp.data.local.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import uk.co.solrinex.multiapp.data.local.db.entities.AdMobEntity
import uk.co.solrinex.multiapp.data.local.db.entities.BannerAdEntity
import uk.co.solrinex.multiapp.data.local.db.entities.MessageEntity
import uk.co.solrinex.multiapp.data.local.db.entities.ReminderEntity

/** The message, adverts and reminders. */
@Dao
interface HelloDao {
    /**
     * LIMIT 1 returns null on an empty table and one arbitrary row otherwise.
     */
    @Query("SELECT * FROM messages LIMIT 1")
    fun getMessage(): MessageEntity?

    @Query("DELETE FROM messages")
    fun deleteMessage()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMessage(message: MessageEntity)

    @Query("SELECT * FROM banner_ads ORDER BY id")
    fun getBannerAds(): List<BannerAdEntity>

    @Query("DELETE FROM banner_ads")
    fun deleteBannerAds()

    /**
     * No conflict strategy is needed because ids autogenerate; callers clear the table first to
     * avoid keeping old adverts.
     */
    @Insert
    fun insertBannerAds(ads: List<BannerAdEntity>)

    @Query("SELECT * FROM admob LIMIT 1")
    fun getAdMob(): AdMobEntity?

    @Query("DELETE FROM admob")
    fun deleteAdMob()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAdMob(adMob: AdMobEntity)

    @Query("SELECT * FROM reminders")
    fun getReminders(): List<ReminderEntity>

    /**
     * Returns the row id Room assigned to the new reminder.
     */
    @Insert
    fun insertReminder(reminder: ReminderEntity): Long
}
