/*
 * Persists DocumentScaleSettings in one private SharedPreferences file, prefixing each key with
 * the project id and a dot. load reads all six values, falling back to defaults; saveDt and savePl
 * each write only their own pair of values; clear removes one project's keys. Scales are clamped
 * to 100..1,000,000 on write and again on read.
 */
package ci.mdt.mobile.data

import android.content.Context

class DocumentScaleStore(context: Context) {
    private val prefs = context.getSharedPreferences("mdt_document_scales_v1", Context.MODE_PRIVATE)

    fun load(projectId: String, defaultPlScale: Int = 2500): DocumentScaleSettings {
        val k = "$projectId."
        // An out-of-range default, e.g. 50, becomes 2500. It is used only when the project has no
        // stored pl_scale.
        val fallbackPl = if (defaultPlScale in 100..1_000_000) defaultPlScale else 2500
        // Clamping on read means a stored out-of-range int, e.g. 50, loads as 100.
        return DocumentScaleSettings(
            dtMainScale = prefs.getInt("${k}dt_main_scale", 500).coerceIn(100, 1_000_000),
            dtMainAuto = prefs.getBoolean("${k}dt_main_auto", true),
            dtSituationScale = prefs.getInt("${k}dt_situation_scale", 5000).coerceIn(100, 1_000_000),
            dtSituationAuto = prefs.getBoolean("${k}dt_situation_auto", true),
            plScale = prefs.getInt("${k}pl_scale", fallbackPl).coerceIn(100, 1_000_000),
            plAuto = prefs.getBoolean("${k}pl_auto", true),
        )
    }

    fun saveDt(
        projectId: String,
        mainScale: Int,
        mainAuto: Boolean,
        situationScale: Int,
        situationAuto: Boolean,
    ) {
        // A blank id is ignored, so nothing is written under a bare-dot prefix.
        if (projectId.isBlank()) return
        val k = "$projectId."
        prefs.edit()
            .putInt("${k}dt_main_scale", mainScale.coerceIn(100, 1_000_000))
            .putBoolean("${k}dt_main_auto", mainAuto)
            .putInt("${k}dt_situation_scale", situationScale.coerceIn(100, 1_000_000))
            .putBoolean("${k}dt_situation_auto", situationAuto)
            .apply()
    }

    fun savePl(projectId: String, scale: Int, auto: Boolean) {
        if (projectId.isBlank()) return
        val k = "$projectId."
        prefs.edit()
            .putInt("${k}pl_scale", scale.coerceIn(100, 1_000_000))
            .putBoolean("${k}pl_auto", auto)
            .apply()
    }

    fun clear(projectId: String) {
        if (projectId.isBlank()) return
        val k = "$projectId."
        // The prefix includes the dot, so clearing project "a" leaves the keys of project "ab"
        // alone.
        val keys = prefs.all.keys.filter { it.startsWith(k) }
        if (keys.isEmpty()) return
        prefs.edit().apply { keys.forEach { remove(it) } }.apply()
    }
}
