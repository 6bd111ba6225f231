/*
 * Persists a CAD workspace session (viewport, mode, tools, snap settings, draft and measure
 * points) in one private SharedPreferences file, storing each field as a key behind a string
 * prefix. save writes each snapshot twice: once under a per-project prefix and once under the
 * empty prefix. The unprefixed keys therefore hold the most recent save of any project. forProject
 * prefers the per-project keys and falls back to the unprefixed keys when they match the project
 * and CAD URI. readSnapshot turns missing or malformed values into defaults instead of failing.
 */
package ci.mdt.mobile.data

import android.content.Context
import android.content.SharedPreferences
import ci.mdt.mobile.cad.CadSnapMode
import ci.mdt.mobile.model.CadMode
import ci.mdt.mobile.model.DrawTool
import ci.mdt.mobile.model.MeasureTool
import ci.mdt.mobile.model.Point2

class WorkspaceSessionStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("mdt_workspace_session_v1", Context.MODE_PRIVATE)

    fun load(): WorkspaceSessionSnapshot? = readSnapshot("")

    /**
     * A snapshot is returned only when its CAD URI matches cadUri. If the per-project entry has a
     * different CAD, the legacy check below runs instead.
     */
    fun forProject(projectId: String, cadUri: String?): WorkspaceSessionSnapshot? {
        val prefix = projectPrefix(projectId)
        readSnapshot(prefix)?.takeIf { sameCad(it.cadUri, cadUri) }?.let { return it }

        // Migration douce: l'ancien snapshot global restaure seulement le projet exact.
        val legacy = load()
        // Copying the unprefixed snapshot into the project slot means later calls find it on the
        // first read.
        if (legacy?.projectId == projectId && sameCad(legacy.cadUri, cadUri)) {
            writeSnapshot(prefix, legacy)
            return legacy
        }
        return null
    }

    fun save(snapshot: WorkspaceSessionSnapshot) {
        // Non-finite points are dropped, and each list keeps at most its newest 1000 points.
        // savedAt is overwritten with the current time, so the caller's value is never stored.
        val cleaned = snapshot.copy(
            draftPoints = filterFinite(snapshot.draftPoints).takeLast(1000),
            measurePoints = filterFinite(snapshot.measurePoints).takeLast(1000),
            savedAt = System.currentTimeMillis()
        )
        writeSnapshot(projectPrefix(cleaned.projectId), cleaned)
        // Mirroring to the unprefixed keys keeps load and the fallback in forProject pointing at
        // the latest save.
        writeSnapshot("", cleaned)
    }

    fun clearIfProject(projectId: String) {
        val editor = prefs.edit()
        val prefix = projectPrefix(projectId)
        prefs.all.keys.filter { it.startsWith(prefix) }.forEach(editor::remove)
        // Unprefixed keys are removed only when they belong to this project, so another project's
        // latest session survives.
        if (prefs.getString("project_id", null) == projectId) legacyKeys.forEach(editor::remove)
        editor.apply()
    }

    private fun projectPrefix(projectId: String): String =
        "project_${projectId}_"

    /**
     * Null and empty URIs compare equal.
     */
    private fun sameCad(a: String?, b: String?): Boolean =
        (a ?: "") == (b ?: "")

    /**
     * Doubles are stored as strings because SharedPreferences has no double type. An empty snap
     * set is written as NONE so that decodeSnapModes can tell it apart from a key that was never
     * written.
     */
    private fun writeSnapshot(prefix: String, snapshot: WorkspaceSessionSnapshot) {
        prefs.edit().apply {
            putString(prefix + "project_id", snapshot.projectId)
            putString(prefix + "cad_uri", snapshot.cadUri)
            putString(prefix + "center_x", snapshot.centerX.toString())
            putString(prefix + "center_y", snapshot.centerY.toString())
            putString(prefix + "scale", snapshot.scale.toString())
            putBoolean(prefix + "has_viewport", snapshot.hasViewport)
            putString(prefix + "mode", snapshot.mode.name)
            putString(prefix + "draw_tool", snapshot.drawTool.name)
            putBoolean(prefix + "object_snap_enabled", snapshot.objectSnapEnabled)
            putString(
                prefix + "object_snap_modes",
                if (snapshot.objectSnapModes.isEmpty()) "NONE"
                else snapshot.objectSnapModes.joinToString(",") { it.name }
            )
            putString(prefix + "measure_tool", snapshot.measureTool.name)
            putString(prefix + "draft_points", encodePoints(snapshot.draftPoints))
            putString(prefix + "measure_points", encodePoints(snapshot.measurePoints))
            putLong(prefix + "saved_at", snapshot.savedAt)
        }.apply()
    }

    private fun readSnapshot(prefix: String): WorkspaceSessionSnapshot? {
        val projectId = prefs.getString(prefix + "project_id", null)
            ?.takeIf { it.isNotBlank() } ?: return null
        val hasViewport = prefs.getBoolean(prefix + "has_viewport", false)
        val centerXValue = prefs.getString(prefix + "center_x", null)?.toDoubleOrNull() ?: 0.0
        val centerYValue = prefs.getString(prefix + "center_y", null)?.toDoubleOrNull() ?: 0.0
        // Scale must be finite and positive, so a stored 0, -2 or NaN reads back as 1.0.
        val scaleValue = prefs.getString(prefix + "scale", null)
            ?.toDoubleOrNull()
            ?.takeIf { it.isFinite() && it > 0.0 }
            ?: 1.0
        // hasViewport survives only if both centers are finite. A missing center reads as 0.0 and
        // keeps it, while a stored NaN clears it.
        return WorkspaceSessionSnapshot(
            projectId = projectId,
            cadUri = prefs.getString(prefix + "cad_uri", null),
            centerX = centerXValue,
            centerY = centerYValue,
            scale = scaleValue,
            hasViewport = hasViewport && centerXValue.isFinite() && centerYValue.isFinite(),
            mode = enumValueOrDefault(prefs.getString(prefix + "mode", null), CadMode.NAVIGATE),
            drawTool = enumValueOrDefault(prefs.getString(prefix + "draw_tool", null), DrawTool.POLYGON),
            objectSnapEnabled = prefs.getBoolean(prefix + "object_snap_enabled", true),
            objectSnapModes = decodeSnapModes(prefs.getString(prefix + "object_snap_modes", null)),
            measureTool = enumValueOrDefault(prefs.getString(prefix + "measure_tool", null), MeasureTool.DISTANCE),
            draftPoints = decodePoints(prefs.getString(prefix + "draft_points", null)),
            measurePoints = decodePoints(prefs.getString(prefix + "measure_points", null)),
            savedAt = prefs.getLong(prefix + "saved_at", 0)
        )
    }

    /**
     * NONE means the user chose no modes, while null or blank means nothing was saved and yields
     * DEFAULT. Unknown names are skipped, and if none are recognised DEFAULT is used.
     */
    private fun decodeSnapModes(raw: String?): Set<CadSnapMode> {
        if (raw == "NONE") return emptySet()
        if (raw.isNullOrBlank()) return CadSnapMode.DEFAULT
        return raw.split(',')
            .mapNotNull { runCatching { CadSnapMode.valueOf(it.trim()) }.getOrNull() }
            .toSet()
            .ifEmpty { CadSnapMode.DEFAULT }
    }

    /**
     * Null becomes an empty name, which enumValueOf rejects, so the fallback is returned as for
     * any unknown name.
     */
    private inline fun <reified T : Enum<T>> enumValueOrDefault(raw: String?, fallback: T): T =
        runCatching { enumValueOf<T>(raw ?: "") }.getOrDefault(fallback)

    private fun filterFinite(points: List<Point2>): List<Point2> =
        points.filter { point -> point.x.isFinite() && point.y.isFinite() }

    /**
     * Points (1.0, 2.5) and (3.0, 4.0) encode as "1.0,2.5;3.0,4.0".
     */
    private fun encodePoints(points: List<Point2>): String =
        points.joinToString(";") { "${it.x},${it.y}" }

    /**
     * An empty or null string splits into one empty piece with a single part, which is dropped, so
     * the result is an empty list.
     */
    private fun decodePoints(raw: String?): List<Point2> =
        raw.orEmpty().split(';').mapNotNull {
            val parts = it.split(',')
            if (parts.size != 2) return@mapNotNull null
            val x = parts[0].toDoubleOrNull() ?: return@mapNotNull null
            val y = parts[1].toDoubleOrNull() ?: return@mapNotNull null
            if (!x.isFinite() || !y.isFinite()) return@mapNotNull null
            Point2(x, y)
        }
    private companion object {
        /**
         * These must match the key names writeSnapshot uses, or clearIfProject leaves stale
         * unprefixed entries.
         */
        val legacyKeys = listOf(
            "project_id", "cad_uri", "center_x", "center_y", "scale", "has_viewport", "mode",
            "draw_tool", "object_snap_enabled", "object_snap_modes",
            "measure_tool", "draft_points", "measure_points", "saved_at"
        )
    }
}
