/*
 * Immutable record of one project's CAD workspace state. It holds the viewport center and scale,
 * the active mode and tools, the snap settings, and the in-progress draft and measure points.
 */
package ci.mdt.mobile.data

import ci.mdt.mobile.cad.CadSnapMode
import ci.mdt.mobile.model.CadMode
import ci.mdt.mobile.model.DrawTool
import ci.mdt.mobile.model.MeasureTool
import ci.mdt.mobile.model.Point2

/**
 * savedAt defaults to the wall-clock milliseconds at construction. copy() keeps the existing
 * savedAt unless it is passed explicitly.
 */
data class WorkspaceSessionSnapshot(
    val projectId: String,
    val cadUri: String?,
    val centerX: Double = 0.0,
    val centerY: Double = 0.0,
    val scale: Double = 1.0,
    val hasViewport: Boolean = false,
    val mode: CadMode = CadMode.NAVIGATE,
    val drawTool: DrawTool = DrawTool.POLYGON,
    val objectSnapEnabled: Boolean = true,
    val objectSnapModes: Set<CadSnapMode> = CadSnapMode.DEFAULT,
    val measureTool: MeasureTool = MeasureTool.DISTANCE,
    val draftPoints: List<Point2> = emptyList(),
    val measurePoints: List<Point2> = emptyList(),
    val savedAt: Long = System.currentTimeMillis(),
)
