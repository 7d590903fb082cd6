/*
 * Checks the order of the items HomeViewModel builds from the database. Before each list is built,
 * the stored banner adverts and the AdMob mode row are rewritten. Each list is then reduced to
 * item type names, with adverts shown as their slot and source. Every test starts the server and a
 * fresh activity, then waits until the preferences record an update, so results exist before any
 * list is built. A second test forgets the known lotteries and expects the next load to announce
 * and store Pick 3 again.
 */
package uk.co.solrinex.multiapp.ui.home

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import uk.co.solrinex.multiapp.LotteryResultsApp
import uk.co.solrinex.multiapp.TestServer
import uk.co.solrinex.multiapp.data.local.db.entities.AdMobEntity
import uk.co.solrinex.multiapp.data.local.db.entities.BannerAdEntity
import uk.co.solrinex.multiapp.data.local.prefs.AppPreferences
import uk.co.solrinex.multiapp.data.model.items.HomeAdapterItem
import uk.co.solrinex.multiapp.ui.main.MainActivity

/** The home list HomeViewModel builds from the stored server data: one result, a message, adverts. */
@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<LotteryResultsApp>()
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        TestServer.start()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestServer.waitFor { AppPreferences.lastUpdated != null }
    }

    /**
     * Replaces every banner row and the AdMob row on the io helper; a null mode leaves no AdMob
     * row at all. The view model maps a position of p1 to slot 1.
     */
    private fun adverts(positions: List<String>, adMobMode: Int?) = TestServer.io {
        val dao = app.appComponent.database().helloDao()
        dao.deleteBannerAds()
        dao.insertBannerAds(positions.map { BannerAdEntity(it, "https://example.com/$it", "image") })
        dao.deleteAdMob()
        adMobMode?.let { dao.insertAdMob(AdMobEntity(it)) }
    }

    private fun homeList(): List<String> {
        // A new view model comes from the activity's factory on each call, so each list reflects
        // the adverts just written.
        val vm = activity.viewModelFactory.create(HomeViewModel::class.java)
        TestServer.waitFor { vm.homeItems.value != null }
        return vm.homeItems.value!!.map {
            // Adverts are rendered as ad, slot, colon and source; every other item is rendered by
            // its type name.
            if (it.type == HomeAdapterItem.HomeItemType.BANNER_AD) "ad${it.bannerAdItem!!.position}:${it.bannerAdItem!!.source}" else it.type.name
        }
    }

    @Test
    fun advertsArePlacedByTheirSlotsAndTheAdMobRules() {
        adverts(listOf("p1", "p2", "p3", "p7"), 2)
        // Slot 1 goes before the message and slot 2 right after the result. Slot 7 then comes
        // before slot 3. Because an image advert fills slot 2, mode 2 adds no AdMob advert.
        assertEquals(listOf("ad1:image", "MESSAGE", "RESULT", "ad2:image", "ad7:image", "ad3:image", "UPDATE_CHECK"), homeList())
        adverts(listOf(), 1)
        // With no image adverts, mode 1 puts an AdMob advert in slot 2.
        assertEquals(listOf("MESSAGE", "RESULT", "ad2:admob", "UPDATE_CHECK"), homeList())
        adverts(listOf("p3"), 1)
        // With an image advert at slot 3, mode 1 adds no AdMob advert.
        assertEquals(listOf("ad3:image", "MESSAGE", "RESULT", "UPDATE_CHECK"), homeList())
        adverts(listOf("p3"), 2)
        // Mode 2 fills the empty slot 2 with AdMob even while slot 3 holds an image.
        assertEquals(listOf("ad3:image", "MESSAGE", "RESULT", "ad2:admob", "UPDATE_CHECK"), homeList())
        adverts(listOf("p7"), null) // two places after the last result is past the end: the ad ends the list
        assertEquals(listOf("MESSAGE", "RESULT", "ad7:image", "UPDATE_CHECK"), homeList())
        AppPreferences.disabled = true
        adverts(listOf("p1"), 3)
        // With disabled set, the slot 1 image is dropped, but mode 3 still yields the AdMob advert
        // in slot 2.
        assertEquals(listOf("MESSAGE", "RESULT", "ad2:admob", "UPDATE_CHECK"), homeList())
        adverts(listOf("p1"), null)
        assertEquals(listOf("MESSAGE", "RESULT", "UPDATE_CHECK"), homeList())
    }

    @Test
    fun aLotteryNewToTheListIsAnnouncedAndFetched() {
        // Forgetting every known id and deleting the stored lotteries makes the next load treat
        // Pick 3 as new.
        AppPreferences.knownLotteryIds = setOf()
        TestServer.io { app.appComponent.database().lotteryDao().deleteLotteries() }
        homeList()
        // The activity's own load may be the one that finds the new lottery; its toast comes when the main looper runs it.
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Pick 3 lottery added", ShadowToast.getTextOfLatestToast())
        // Besides being announced, the new lottery is fetched and stored again.
        TestServer.waitFor { TestServer.io { app.appComponent.database().lotteryDao().getLotteries() }.isNotEmpty() }
    }
}
