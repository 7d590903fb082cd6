/*
 * Lets Room store Date columns as epoch-millisecond Longs and read them back, passing null through
 * in both directions.
 */
package uk.co.solrinex.multiapp.data.local.db.converters

import androidx.room.TypeConverter
import java.util.Date

class DateTypeConverter {
    @TypeConverter
    fun toLong(date: Date?): Long? = date?.time

    @TypeConverter
    fun toDate(value: Long?): Date? = value?.let { Date(it) }
}
