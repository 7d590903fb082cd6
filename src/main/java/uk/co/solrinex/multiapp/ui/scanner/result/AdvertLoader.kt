package uk.co.solrinex.multiapp.ui.scanner.result

import uk.co.solrinex.multiapp.data.repositories.HelloRepository

/** Sets the scan result's advert, when there is one. */
suspend fun loadAdvertInScope(repo: HelloRepository, vm: TicketScannerResultViewModel) {
    vm.adRepository.getAdvert(repo.isDisabled())?.let { vm.advert = it }
}
