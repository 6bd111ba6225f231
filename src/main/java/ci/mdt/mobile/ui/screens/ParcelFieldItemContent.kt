/*
 * Renders one editable text field for a lazy list row. The pair at index i gives the field id and
 * its label, parcelValue reads the shown value from info and the overrides state, and a remembered
 * TextOverrideSaver is handed to ParcelField as the update callback.
 */
package ci.mdt.mobile.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ParcelFieldItemContent(
    private val items: List<Pair<String, String>>,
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
        val (field, label) = items[i]
        val value = parcelValue(info, overridesDelegate, field)
        val update =
            remember(overridesDelegate, prefs, key, field) {
                TextOverrideSaver(field, prefs, key, overridesDelegate)
            }
        ParcelField(label, value, false, update)
    }
}
