package uk.co.solrinex.multiapp.data.repositories

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.co.solrinex.multiapp.data.local.db.AppDatabase
import uk.co.solrinex.multiapp.data.local.db.entities.AdMobEntity
import uk.co.solrinex.multiapp.data.local.db.entities.BannerAdEntity

@Singleton
class AdRepository @Inject constructor(private val db: AppDatabase) {
    suspend fun getBannerAds(): List<BannerAdEntity> = withContext(Dispatchers.IO) { db.helloDao().getBannerAds() }

    suspend fun getAdMob(): AdMobEntity? = withContext(Dispatchers.IO) { db.helloDao().getAdMob() }
}
