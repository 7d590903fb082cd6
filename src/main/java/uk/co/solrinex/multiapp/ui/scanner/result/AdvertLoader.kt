package uk.co.solrinex.multiapp.ui.scanner.result

import uk.co.solrinex.multiapp.data.model.items.HomeAdapterItem
import uk.co.solrinex.multiapp.data.repositories.HelloRepository

/**
 * Sets the scan result's advert: the first banner advert, or an AdMob banner when there is none or
 * the server has disabled banner adverts and an AdMob config exists.
 */
suspend fun loadAdvertInScope(repo: HelloRepository, vm: TicketScannerResultViewModel) {
    val banner = if (repo.isDisabled()) null else vm.adRepository.getBannerAds().firstOrNull()
    if (banner != null) {
        vm.advert = HomeAdapterItem.BannerAdItem(banner.position.removePrefix("p").toIntOrNull() ?: 1, banner.url, banner.source)
    } else if (vm.adRepository.getAdMob() != null) {
        vm.advert = HomeAdapterItem.BannerAdItem(1, "admob", "admob")
    }
}
