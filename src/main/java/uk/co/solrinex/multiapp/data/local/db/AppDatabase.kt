/*
 * Declares the app's Room database: twelve entity tables at schema version 1, with every Date
 * column stored through DateTypeConverter. Each DAO accessor hands out a DAO bound to this same
 * database. userTicketDao is built by hand from UserTicketDao_Impl on first use and then reused,
 * while Room generates the other three from their abstract methods.
 */
package uk.co.solrinex.multiapp.data.local.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import uk.co.solrinex.multiapp.data.local.db.converters.DateTypeConverter
import uk.co.solrinex.multiapp.data.local.db.dao.HelloDao
import uk.co.solrinex.multiapp.data.local.db.dao.LotteryDao
import uk.co.solrinex.multiapp.data.local.db.dao.UserTicketBallDao
import uk.co.solrinex.multiapp.data.local.db.dao.UserTicketDao
import uk.co.solrinex.multiapp.data.local.db.dao.UserTicketDao_Impl
import uk.co.solrinex.multiapp.data.local.db.entities.AdMobEntity
import uk.co.solrinex.multiapp.data.local.db.entities.BannerAdEntity
import uk.co.solrinex.multiapp.data.local.db.entities.JackpotEntity
import uk.co.solrinex.multiapp.data.local.db.entities.LotteryEntity
import uk.co.solrinex.multiapp.data.local.db.entities.MessageEntity
import uk.co.solrinex.multiapp.data.local.db.entities.PrizeEntity
import uk.co.solrinex.multiapp.data.local.db.entities.ReminderEntity
import uk.co.solrinex.multiapp.data.local.db.entities.ResultBallEntity
import uk.co.solrinex.multiapp.data.local.db.entities.ResultEntity
import uk.co.solrinex.multiapp.data.local.db.entities.TicketLinkEntity
import uk.co.solrinex.multiapp.data.local.db.entities.UserTicketBallEntity
import uk.co.solrinex.multiapp.data.local.db.entities.UserTicketEntity

/**
 * Any change to an entity's fields needs this version raised, and Room then needs a migration path
 * to open an existing database file; exportSchema false means no schema JSON is written to compare
 * against.
 */
@Database(
    entities = [UserTicketEntity::class, UserTicketBallEntity::class, LotteryEntity::class, ResultEntity::class,
        ResultBallEntity::class, PrizeEntity::class, JackpotEntity::class, TicketLinkEntity::class, MessageEntity::class,
        BannerAdEntity::class, AdMobEntity::class, ReminderEntity::class],
    version = 1,
    exportSchema = false
)
/**
 * Applies to every entity and DAO here, so each Date field is an INTEGER column of epoch
 * milliseconds.
 */
@TypeConverters(DateTypeConverter::class)
abstract class AppDatabase : RoomDatabase() {
    // The user_tickets DAO is the committed implementation, so Room does not generate one.
    private val userTicketDao: UserTicketDao by lazy { UserTicketDao_Impl(this) }

    /**
     * Returns the same instance on every call; Kotlin's lazy is synchronized by default, so
     * concurrent first calls still build only one.
     */
    fun userTicketDao(): UserTicketDao = userTicketDao

    abstract fun userTicketBallDao(): UserTicketBallDao

    abstract fun lotteryDao(): LotteryDao

    abstract fun helloDao(): HelloDao
}
