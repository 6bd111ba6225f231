/*
 * Produces a PL preview in the app cache. The plan is first generated as a DXF, and that result is
 * then passed with the snapshot to PlPreviewBundleEngine, whose returned file is the preview.
 */
package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.templates.PlPreviewBundleEngine
import ci.mdt.mobile.templates.TemplateV2ProductionEngine

import java.io.File

suspend fun buildPlPreviewBundle(
    ctx:android.content.Context,
    savedProject:ci.mdt.mobile.model.ProjectState,
    snapshot:ci.mdt.mobile.model.PlInfo,
    docBornes:List<ci.mdt.mobile.model.Borne>,
    selectedLot:ci.mdt.mobile.model.SelectedLotData?,
    scale:androidx.compose.runtime.MutableIntState
):File{
// The cache folder is per project with fixed file names, so each call reuses the same paths;
// mkdirs creates the path on first use.
val folder=File(ctx.cacheDir,"mdt_template_v2/${savedProject.id}/pl_bundle").apply{
mkdirs()}
// The scale is read once here, so later changes to the state do not affect this preview.
val previewPlanValue=TemplateV2ProductionEngine.generatePlanLocalisation(
    ctx,
    snapshot,
    docBornes,
    File(folder,"APERCU_PL_V2.dxf"),
    selectedLot,
    scale.intValue
)
return PlPreviewBundleEngine.generate(
    ctx,
    snapshot,
    previewPlanValue,
    File(folder,"APERCU_SOIT_TRANSMIS_ET_PL.pdf")
)
}
