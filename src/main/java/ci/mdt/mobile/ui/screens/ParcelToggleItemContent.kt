/*
 * Renders one on/off toggle per lazy list row. The tag at index i is passed to ParcelToggle and is
 * also the field looked up by parcelValue in info and the overrides state. A remembered
 * BooleanOverrideSaver, keyed like the text-field saver, receives changes.
 */
package ci.mdt.mobile.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ParcelToggleItemContent(
    private val items: List<String>,
    private val overridesDelegate: androidx.compose.runtime.MutableState<Map<String, String>>,
    private val prefs: SharedPreferences,
    private val key: String,
    private val info: Map<String, String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val tag = items[i]
        val value = parcelValue(info, overridesDelegate, tag)
        val update =
            remember(overridesDelegate, prefs, key, tag) {
                BooleanOverrideSaver(tag, prefs, key, overridesDelegate)
            }
        // Only the exact string "true" shows as on; values such as "True", "1" or an empty string
        // show as off.
        ParcelToggle(tag, value == "true", update)
    }
}
