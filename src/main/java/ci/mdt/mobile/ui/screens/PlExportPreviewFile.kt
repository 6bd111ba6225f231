/*
 * Produces the location-plan output files in one directory. A DXF source plan is first generated
 * in a hidden scratch folder, and the Soit-Transmis document is generated in the directory. A
 * preview PDF is then built from the snapshot and that source plan. For PDF this preview is the
 * result; for other formats the source plan is also exported in the requested CAD format. The
 * scratch folder is deleted before returning.
 */
package ci.mdt.mobile.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableIntState

import ci.mdt.mobile.cad.GeneratedCadExport
import ci.mdt.mobile.cad.GeneratedCadFormat
import ci.mdt.mobile.cad.GeneratedPaperKind
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.PlInfo
import ci.mdt.mobile.model.SelectedLotData
import ci.mdt.mobile.templates.PlPreviewBundleEngine
import ci.mdt.mobile.templates.SoitTransmisEngine
import ci.mdt.mobile.templates.TemplateV2ProductionEngine

import java.io.File

internal suspend fun producePlExportPreviewFile(
    dir: File,
    snapshot: PlInfo,
    ctx: Context,
    docBornes: List<Borne>,
    selectedLot: SelectedLotData?,
    format: GeneratedCadFormat,
    scale: MutableIntState
): File {
    val stem = plOutputStem(snapshot)
    // Scratch directory for the intermediate DXF, removed once the export is done
    val scratchDir = File(dir, ".source").apply { mkdirs() }
    // scale.intValue is read once here, so later changes to the state do not affect this run.
    val sourcePlan = TemplateV2ProductionEngine.generatePlanLocalisation(
        ctx,
        snapshot,
        docBornes,
        File(scratchDir, "PL_SOURCE.dxf"),
        selectedLot,
        scale.intValue
    )
    SoitTransmisEngine.generate(ctx, snapshot, dir)
    // With PDF the preview is the final output and takes the plain stem; for example, PL_Acme
    // gives PL_Acme.pdf, or PL_Acme_SOIT_TRANSMIS_ET_PL.pdf next to the CAD export.
    val bundleName = when (format) {
        GeneratedCadFormat.PDF -> "$stem.pdf"
        else -> "${stem}_SOIT_TRANSMIS_ET_PL.pdf"
    }
    val previewFile = PlPreviewBundleEngine.generate(
        ctx,
        snapshot,
        sourcePlan,
        File(dir, bundleName)
    )
    val exported = if (format == GeneratedCadFormat.PDF) previewFile else {
        GeneratedCadExport.export(
            ctx,
            sourcePlan,
            dir,
            stem,
            format,
            GeneratedPaperKind.PL
        )
    }
    // This runs only when every step above returns normally.
    scratchDir.deleteRecursively()
    return exported
}

/**
 * "PL_" followed by the raison sociale reduced to letters, digits, "_" and "-" (40 characters at
 * most): "Société Kouamé & Fils" gives "PL_Société_Kouamé_Fils"; a blank name gives "PL_SANS_NOM".
 */
internal fun plOutputStem(snapshot: PlInfo): String =
    "PL_" + snapshot.raisonSociale.trim().replace(Regex("[^\\p{L}\\p{N}_-]+"), "_").take(40).trim('_').ifBlank { "SANS_NOM" }
