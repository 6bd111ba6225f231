/*
 * Builds the DT preview file. A DXF calque is always generated first from the current scales and
 * display toggles, and when a PDF is requested it is produced from that DXF. Both files go into a
 * per-project folder under the app cache.
 */
package ci.mdt.mobile.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.DtInfo
import ci.mdt.mobile.model.ProjectState
import ci.mdt.mobile.model.SelectedLotData
import ci.mdt.mobile.templates.DxfPdfEngine
import ci.mdt.mobile.templates.TemplateV2ProductionEngine
import java.io.File

internal fun previewDtFile(
    ctx: Context,
    project: ProjectState,
    effective: DtInfo,
    docBornes: List<Borne>,
    selectedLot: SelectedLotData?,
    pdf: Boolean,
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
    // The fixed file names under the project id mean every preview of a project reuses the same
    // paths, and mkdirs leaves an existing folder as it is.
    val dir = File(ctx.cacheDir, "mdt_template_v2/${project.id}").apply { mkdirs() }
    // Each state holder is read once here, so the drawing reflects the values at call time.
    val dxf = TemplateV2ProductionEngine.generateDtCalque(
        ctx,
        effective,
        docBornes,
        File(dir, "APERCU_DT_V2.dxf"),
        selectedLot,
        mainScale.intValue,
        situationScale.intValue,
        showMainAngles.value,
        showMainDistances.value,
        showMainBornes.value,
        showMainCrosses.value,
        showMainNeighborLots.value,
        showMainIlots.value,
        showSituationLots.value,
        showSituationIlots.value
    )
    // When pdf is false the caller gets the DXF itself. Otherwise the PDF engine works from the
    // DXF just written.
    return if (pdf) DxfPdfEngine.generateDt(ctx, dxf, File(dir, "APERCU_DT.pdf")) else dxf
}
