/*
 * Produces a DT export inside a staging folder supplied by the caller. dtExportBundleBlock only
 * captures the inputs and state holders in a suspend lambda, so the scales and toggles are read
 * when that lambda is invoked. The export first writes a source DXF into a hidden subfolder and
 * converts it to the requested format. It can then add Word and PDF reports beside it, and finally
 * removes the subfolder and returns the converted file.
 */
package ci.mdt.mobile.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ci.mdt.mobile.cad.GeneratedCadExport
import ci.mdt.mobile.cad.GeneratedCadFormat
import ci.mdt.mobile.cad.GeneratedPaperKind
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.DtInfo
import ci.mdt.mobile.model.SelectedLotData
import ci.mdt.mobile.templates.DtPdfReportEngine
import ci.mdt.mobile.templates.DtWordReportEngine
import ci.mdt.mobile.templates.TemplateV2ProductionEngine
import java.io.File

private suspend fun produceDtExportFile(
    exportDir: File,
    ctx: Context,
    effective: DtInfo,
    docBornes: List<Borne>,
    selectedLot: SelectedLotData?,
    format: GeneratedCadFormat,
    withReports: Boolean,
    mainScale: MutableIntState,
    situationScale: MutableIntState,
    showMainAngles: MutableState<Boolean>,
    showMainDistances: MutableState<Boolean>,
    showMainBornes: MutableState<Boolean>,
    showMainCrosses: MutableState<Boolean>,
    showMainNeighborLots: MutableState<Boolean>,
    showMainIlots: MutableState<Boolean>,
    showSituationLots: MutableState<Boolean>,
    showSituationIlots: MutableState<Boolean>
): File {
    // Keeping the intermediate DXF under .source separates it from the deliverables, so it can be
    // removed with one call.
    val sourceDir = File(exportDir, ".source").apply { mkdirs() }
    val sourceDxf = TemplateV2ProductionEngine.generateDtCalque(ctx, effective, docBornes, File(sourceDir, "CALQUE_DT_SOURCE.dxf"), selectedLot, mainScale.intValue, situationScale.intValue, showMainAngles.value, showMainDistances.value, showMainBornes.value, showMainCrosses.value, showMainNeighborLots.value, showMainIlots.value, showSituationLots.value, showSituationIlots.value)
    // The conversion receives CALQUE_DT as its base name, together with the chosen format and the
    // DT paper kind.
    val output = GeneratedCadExport.export(ctx, sourceDxf, exportDir, "CALQUE_DT", format, GeneratedPaperKind.DT)
    // The reports are written next to the export from the same DT data and bornes, but only the
    // converted file is returned.
    if (withReports) {
        DtWordReportEngine.generateAll(ctx, effective, docBornes, exportDir)
        DtPdfReportEngine.generateAll(effective, docBornes, exportDir)
    }
    // Deletion comes only after the export and the reports have finished, since the conversion
    // reads the source DXF. Without it, the intermediate DXF would remain in the staging folder.
    sourceDir.deleteRecursively()
    return output
}

/**
 * The generator handed to produceDocumentBundle: it writes the DT into the staging folder it
 * receives, from the states as they are when it runs.
 */
internal fun dtExportBundleBlock(
    ctx: Context,
    effective: DtInfo,
    docBornes: List<Borne>,
    selectedLot: SelectedLotData?,
    format: GeneratedCadFormat,
    withReports: Boolean,
    mainScale: MutableIntState,
    situationScale: MutableIntState,
    showMainAngles: MutableState<Boolean>,
    showMainDistances: MutableState<Boolean>,
    showMainBornes: MutableState<Boolean>,
    showMainCrosses: MutableState<Boolean>,
    showMainNeighborLots: MutableState<Boolean>,
    showMainIlots: MutableState<Boolean>,
    showSituationLots: MutableState<Boolean>,
    showSituationIlots: MutableState<Boolean>
): suspend (File) -> File = { exportDir ->
    produceDtExportFile(exportDir, ctx, effective, docBornes, selectedLot, format, withReports, mainScale, situationScale, showMainAngles, showMainDistances, showMainBornes, showMainCrosses, showMainNeighborLots, showMainIlots, showSituationLots, showSituationIlots)
}
