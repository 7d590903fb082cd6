/*
 * Holds a ticket option and resolves its display name from the names map for the current app
 * language.
 */
package uk.co.solrinex.multiapp.data.model.lottery

import uk.co.solrinex.multiapp.data.model.enums.Language
import uk.co.solrinex.multiapp.util.LocaleHelper

data class TicketOption(
    val key: String,
    val name: String,
    val names: Map<Language, String> = mapOf(),
    val multipliers: List<PrizeMatchConfig> = listOf()
) {
    fun getLocalizedName() : String {
        val language = LocaleHelper.getLanguage()
        val matching = Language.values().filter { it.code == language }
        // If no Language has that code, or more than one does, the plain name is used.
        val lang = if (matching.size == 1) matching[0] else null
        return lang?.let {
           names[it] ?: name
        } ?: name
    }
}
