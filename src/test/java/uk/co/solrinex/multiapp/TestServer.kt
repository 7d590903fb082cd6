package uk.co.solrinex.multiapp

import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import localserver.LotteryServer
import org.robolectric.Shadows.shadowOf

/** The server stand-in on a free port of this machine; the app's server.url points at it. */
object TestServer {
    val server: LotteryServer by lazy {
        LotteryServer().also {
            it.start(0)
            System.setProperty("server.url", it.url())
        }
    }

    fun start() = server

    /** Runs the main looper until condition holds, for up to ten seconds of background work. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met in time")
    }

    /** Runs a database call off the main thread, as Room requires. */
    fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }
}
