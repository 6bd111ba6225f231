/*
 * Builds the DT document bundle for a project. The output directory is the DT subfolder of the
 * project's directory in the view model's project store. The content is described by
 * dtExportBundleBlock from the DT data, bornes, selected lot, format, report flag, scales and
 * display-option states. produceDocumentBundle then writes it and returns the result.
 */
package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.ui.ProducedDocumentBundle
import ci.mdt.mobile.ui.produceDocumentBundle

import java.io.File

suspend fun produceDtExportBundle(
    vm:ci.mdt.mobile.MdtViewModel,
    project:ci.mdt.mobile.model.ProjectState,
    ctx:android.content.Context,
    folder:String,
    effective:ci.mdt.mobile.model.DtInfo,
    docBornes:List<ci.mdt.mobile.model.Borne>,
    selectedLot:ci.mdt.mobile.model.SelectedLotData?,
    format:ci.mdt.mobile.cad.GeneratedCadFormat,
    withReports:Boolean,
    mainScale:androidx.compose.runtime.MutableIntState,
    situationScale:androidx.compose.runtime.MutableIntState,
    showMainAngles:androidx.compose.runtime.MutableState<Boolean>,
    showMainDistances:androidx.compose.runtime.MutableState<Boolean>,
    showMainBornes:androidx.compose.runtime.MutableState<Boolean>,
    showMainCrosses:androidx.compose.runtime.MutableState<Boolean>,
    showMainNeighborLots:androidx.compose.runtime.MutableState<Boolean>,
    showMainIlots:androidx.compose.runtime.MutableState<Boolean>,
    showSituationLots:androidx.compose.runtime.MutableState<Boolean>,
    showSituationIlots:androidx.compose.runtime.MutableState<Boolean>
):ProducedDocumentBundle{
// Output goes under the directory of this project id, so exports for different projects stay
// apart.
val directory=File(vm.projectStore().projectDir(project.id),"DT")
// Only the values that shape the documents go into the block; vm and project are used solely to
// locate the directory.
val block=dtExportBundleBlock(
    ctx,
    effective,
    docBornes,
    selectedLot,
    format,
    withReports,
    mainScale,
    situationScale,
    showMainAngles,
    showMainDistances,
    showMainBornes,
    showMainCrosses,
    showMainNeighborLots,
    showMainIlots,
    showSituationLots,
    showSituationIlots
)
// runDtExport reads primary, directory and count from the returned bundle.
return produceDocumentBundle(
    ctx,
    directory,
    folder,
    block
)
}
