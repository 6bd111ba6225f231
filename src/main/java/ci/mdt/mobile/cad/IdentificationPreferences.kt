/*
 * Reads and writes three display toggles in one private SharedPreferences file. Every toggle
 * defaults to true when unset. Writes go through apply, so they are queued asynchronously rather
 * than committed before the setter returns.
 */
package ci.mdt.mobile.cad

import android.content.Context

object IdentificationPreferences {
    private const val PREFS = "mdt_identification_preferences"
    private const val KEY_LOT_ILOT_LABELS = "show_lot_ilot_labels"
    private const val KEY_LOCATOR_CIRCLES = "show_locator_circles"
    private const val KEY_SECTION_LOT_ILOT_LABELS = "show_section_lot_ilot_labels"
    private const val LEGACY_KEY_SECTION_LOT_PARCEL_LABELS = "show_section_lot_parcel_labels"

    fun showLotIlotLabels(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_LOT_ILOT_LABELS, true)

    fun setShowLotIlotLabels(context: Context, value: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_LOT_ILOT_LABELS, value).apply()
    }

    fun showLocatorCircles(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_LOCATOR_CIRCLES, true)

    fun setShowLocatorCircles(context: Context, value: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_LOCATOR_CIRCLES, value).apply()
    }

    /**
     * Prefers the current key and falls back to the legacy key only when the current one has never
     * been written. An old stored choice therefore survives until the setter below writes the new
     * key, after which the legacy value is ignored.
     */
    fun showSectionLotIlotLabels(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return if (prefs.contains(KEY_SECTION_LOT_ILOT_LABELS)) {
            prefs.getBoolean(KEY_SECTION_LOT_ILOT_LABELS, true)
        } else {
            prefs.getBoolean(LEGACY_KEY_SECTION_LOT_PARCEL_LABELS, true)
        }
    }

    fun setShowSectionLotIlotLabels(context: Context, value: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_SECTION_LOT_ILOT_LABELS, value).apply()
    }
}
