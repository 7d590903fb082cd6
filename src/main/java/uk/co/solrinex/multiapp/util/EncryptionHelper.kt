package uk.co.solrinex.multiapp.util

import javax.inject.Inject
import uk.co.solrinex.multiapp.data.local.prefs.AppPreferences

/** Hands out the key that the server's hello gave, which signs the later calls. */
class EncryptionHelper @Inject constructor() {
    fun getKey(): String = AppPreferences.key ?: ""
}
