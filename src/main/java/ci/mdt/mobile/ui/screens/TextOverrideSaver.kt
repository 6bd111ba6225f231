/*
 * Passes each edited text to saveOverride on the given id, together with the preferences, key and
 * override map.
 */
package ci.mdt.mobile.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class TextOverrideSaver(
    private val id: String,
    private val prefs: SharedPreferences,
    private val key: String,
    private val overrides: MutableState<Map<String, String>>
) : (String) -> Unit {
    /**
     * No conversion takes place, so an empty string is passed on exactly as entered.
     */
    override fun invoke(it: String) = id.saveOverride(prefs, key, overrides, it)
}
