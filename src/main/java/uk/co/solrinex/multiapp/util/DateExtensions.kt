package uk.co.solrinex.multiapp.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Date.format(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(this)

/** A draw's date as the scan result shows it, with the draw time for lotteries that show it. */
fun toResultDate(resultDate: Long?, showTime: Boolean): String =
    resultDate?.let { Date(it).format(if (showTime) "EEE d MMM yyyy HH:mm" else "EEE d MMM yyyy") } ?: ""
