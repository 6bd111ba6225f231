/*
 * Exports the project's drawing to a new file and returns that file. The source scene is first
 * merged with the project's bornes and sketch, then a free name is chosen in the project's
 * Exports/Conversions folder, and a flag records whether the scene still matches the original CAD
 * file. The chosen format picks the CadSaveAsEngine call: DXF and DWG can receive the local CAD
 * file, and KML first resolves a UTM hint.
 */
package ci.mdt.mobile.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.cad.CadSaveAsEngine
import ci.mdt.mobile.cad.CadScene
import ci.mdt.mobile.cad.DrawingExporter
import ci.mdt.mobile.geo.GeoMath
import ci.mdt.mobile.geo.UtmCoordinateHint
import ci.mdt.mobile.model.ProjectState
import ci.mdt.mobile.security.canExportFormat
import ci.mdt.mobile.ui.publishCadSaveAs

import java.io.File

// Export CAO dans Exports/Conversions du projet, sous un nom de fichier libre.
internal suspend fun exportCadFile(drawingSource: CadScene, project: ProjectState, vm: MdtViewModel, selectedFormat: CadSaveAsEngine.Format, stem: String, undoStack: SnapshotStateList<WorkspaceEditAction>, context: Context, localCadFile: File, saveAsDxfVersion: MutableState<CadSaveAsEngine.DxfVersion>, cadExport: State<Boolean>): File {
    val scene = DrawingExporter.mergeProjectGeometry(drawingSource, project.bornes, project.sketch)
    val file1 = File(vm.projectStore().projectDir(project.id), "Exports/Conversions")
    file1.mkdirs()
    val extension = selectedFormat.extension
    // This never overwrites an existing file: if "plan.dxf" exists, the loop tries "plan_2.dxf",
    // then "plan_3.dxf", and so on until a name is free.
    var file = File(file1, "${stem}.${extension}")
    var i = 2
    while (file.exists()) {
        file = File(file1, "${stem}_${i}.${extension}")
        i++
    }
    // Vrai si la scène n'a été ni modifiée ni complétée depuis le fichier CAO d'origine.
    val blank = !vm.workspaceSceneIsModified(project.id, project.cadUri) && undoStack.none { (it is WorkspaceEditAction.SceneDelete) || (it is WorkspaceEditAction.SceneReplace) } && project.bornes.size < 2 && project.sketch.isEmpty()
    when (selectedFormat) {
        CadSaveAsEngine.Format.DXF -> {
            val version = saveAsDxfVersion.value
            val file2 = localCadFile
            // DXF always receives the local CAD file, the blank flag and the version held in
            // saveAsDxfVersion.
            CadSaveAsEngine.exportCompatibleDxf(context, scene, file, version, file2, blank)
        }

        CadSaveAsEngine.Format.DWG -> {
            // DWG gets the local CAD file only when blank is true; otherwise it gets null.
            val file3 = if (blank) localCadFile else null
            CadSaveAsEngine.exportDwg(context, scene, file, file3)
        }

        CadSaveAsEngine.Format.PDF -> CadSaveAsEngine.exportPdf(context, scene, file)
        CadSaveAsEngine.Format.KML -> {
            // This value is always null, so the zone passed to inferIvoryCoastUtm is 30 for a
            // commune containing BINGERVILLE, and null otherwise.
            val integer: Int? = null
            val ds = scene.displayBounds()
            // d is the midpoint of bounds entries 0 and 2, and d1 is the midpoint of entries 1 and
            // 3; they are used only by the UTM inference below.
            val d = (ds[0] + ds[2]) / 2.0
            val d1 = (ds[1] + ds[3]) / 2.0
            // The hint comes from the selected lot, then the identification, then the first borne,
            // each used only when its zone is from 1 to 60; the borne hint never swaps X and Y.
            val hint: UtmCoordinateHint = run {
                val lot = project.selectedLot?.takeIf { it.utmZone in 1..60 }
                if (lot != null) {
                    return@run UtmCoordinateHint(lot.utmZone, lot.northern, lot.swapXYForGeoref, 100, "SCR du lot s\u00e9lectionn\u00e9")
                }
                val identification = project.identification?.takeIf { it.utmZone in 1..60 }
                if (identification != null) {
                    return@run UtmCoordinateHint(
                        identification.utmZone,
                        identification.northern,
                        identification.swapXYForGeoref,
                        100,
                        "SCR de l'identification"
                    )
                }
                val borne = project.bornes.firstOrNull { it.utmZone in 1..60 }
                val borneHint = if (borne != null) {
                    UtmCoordinateHint(
                        borne.utmZone,
                        borne.northern,
                        false,
                        100,
                        "SCR des bornes"
                    )
                } else {
                    null
                }
                // The zone is inferred from the centre only when none of those sources exists. If
                // that inference also returns null, error throws IllegalStateException and no file
                // is written, although the folder has already been created.
                borneHint ?: GeoMath.inferIvoryCoastUtm(
                    d,
                    d1,
                    if (project.pl.commune.contains("BINGERVILLE", ignoreCase = true)) 30 else integer
                )
                ?: error("SCR inconnu : sélectionnez un lot ou saisissez des bornes géoréférencées avant l’export KML.")
            }
            CadSaveAsEngine.exportKml(scene, file, hint)
        }
    }
    // Publishing happens only when canExportFormat returns false for this extension and cadExport
    // is true.
    if (!canExportFormat(extension, false) && cadExport.value) {
        publishCadSaveAs(context, file)
    }
    return file
}
