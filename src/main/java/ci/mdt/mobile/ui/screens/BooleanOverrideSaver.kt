/*
 * Turns a Boolean callback into an override save: each value goes to saveOverride on the document,
 * as text, with the given preferences, key and override map.
 */
package ci.mdt.mobile.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class BooleanOverrideSaver(
    private val document: String,
    private val prefs: SharedPreferences,
    private val key: String,
    private val overrides: MutableState<Map<String, String>>
) : (Boolean) -> Unit {
    /**
     * Boolean.toString yields only "true" or "false", so these two strings are the only values
     * this saver passes on.
     */
    override fun invoke(value: Boolean) = document.saveOverride(prefs, key, overrides, value.toString())
}
