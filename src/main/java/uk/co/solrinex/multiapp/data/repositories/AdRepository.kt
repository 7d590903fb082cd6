package uk.co.solrinex.multiapp.data.repositories

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.co.solrinex.multiapp.data.local.db.AppDatabase
import uk.co.solrinex.multiapp.data.local.db.entities.AdMobEntity
import uk.co.solrinex.multiapp.data.local.db.entities.BannerAdEntity
import uk.co.solrinex.multiapp.data.model.items.HomeAdapterItem

@Singleton
class AdRepository @Inject constructor(private val db: AppDatabase) {
    suspend fun getBannerAds(): List<BannerAdEntity> = withContext(Dispatchers.IO) { db.helloDao().getBannerAds() }

    suspend fun getAdMob(): AdMobEntity? = withContext(Dispatchers.IO) { db.helloDao().getAdMob() }

    /**
     * A screen's advert: the first banner advert, or an AdMob banner when there is none or the
     * server has disabled banner adverts and an AdMob config exists.
     */
    suspend fun getAdvert(disabled: Boolean): HomeAdapterItem.BannerAdItem? {
        val banner = if (disabled) null else getBannerAds().firstOrNull()
        return when {
            banner != null -> HomeAdapterItem.BannerAdItem(banner.position.removePrefix("p").toIntOrNull() ?: 1, banner.url, banner.source)
            getAdMob() != null -> HomeAdapterItem.BannerAdItem(1, "admob", "admob")
            else -> null
        }
    }
}
