/*
 * Clips the active scene to the given points, then writes the requested format into out and
 * returns the clip's entity count. The clip step runs first, and every format branch after it
 * reads from or writes next to sourceDxf.
 */
package ci.mdt.mobile.ui.screens

import android.content.Context
import ci.mdt.mobile.cad.AutoCadDxfCompat
import ci.mdt.mobile.cad.CadClipExporter
import ci.mdt.mobile.cad.CadSaveAsEngine
import ci.mdt.mobile.cad.CadScene
import ci.mdt.mobile.cad.DxfSceneDecoder
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.ProjectState
import ci.mdt.mobile.templates.DxfPdfEngine
import java.io.File

internal suspend fun exportClipResult(
    active: CadScene,
    points: List<Point2>,
    sourceDxf: File,
    format: CadSaveAsEngine.Format,
    out: File,
    context: Context,
    p: ProjectState
): Int {
    val clip = CadClipExporter.export(active, points, sourceDxf)
    when (format) {
        CadSaveAsEngine.Format.DXF -> AutoCadDxfCompat.validateAndRepair(out)
        CadSaveAsEngine.Format.DWG -> CadSaveAsEngine.exportDwg(context, CadScene(), out, sourceDxf)
        CadSaveAsEngine.Format.PDF -> DxfPdfEngine.generateCad(context, sourceDxf, out)
        CadSaveAsEngine.Format.KML -> {
            val clippedScene = DxfSceneDecoder.read(sourceDxf)
            // If projectUtmHint returns null, checkNotNull throws IllegalStateException with this
            // message. The throw comes before the delete below, so sourceDxf is kept when a KML
            // export fails this way.
            val utmZone = checkNotNull(projectUtmHint(p, points)) {
                "SCR inconnu : saisissez des bornes géoréférencées avant l’export KML."
            }
            CadSaveAsEngine.exportKml(clippedScene, out, utmZone)
        }
    }
    // The intermediate DXF is only kept when DXF is the requested format.
    if (format != CadSaveAsEngine.Format.DXF) sourceDxf.runCatching { delete() }
    return clip.entityCount
}
