/*
 * Builds the location-plan document bundle for a saved project. It resolves the project's
 * "Plan_localisation" folder and hands it to produceDocumentBundle, whose callback renders the
 * files through producePlExportPreviewFile. The scale state is not read here; it is passed through
 * as is.
 */
package ci.mdt.mobile.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableIntState

import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.cad.GeneratedCadFormat
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.PlInfo
import ci.mdt.mobile.model.ProjectState
import ci.mdt.mobile.model.SelectedLotData
import ci.mdt.mobile.ui.ProducedDocumentBundle
import ci.mdt.mobile.ui.produceDocumentBundle

import java.io.File

internal suspend fun producePlExportDocumentBundle(
    vm: MdtViewModel,
    savedProject: ProjectState,
    ctx: Context,
    folder: String,
    snapshot: PlInfo,
    docBornes: List<Borne>,
    selectedLot: SelectedLotData?,
    format: GeneratedCadFormat,
    scale: MutableIntState
): ProducedDocumentBundle {
    // The view model is used only to find this folder, which is keyed by the saved project's id.
    val dir = File(vm.projectStore().projectDir(savedProject.id), "Plan_localisation")
    return produceDocumentBundle(ctx, dir, folder) { d ->
        producePlExportPreviewFile(
            dir = d,
            snapshot = snapshot,
            ctx = ctx,
            docBornes = docBornes,
            selectedLot = selectedLot,
            format = format,
            scale = scale
        )
    }
}
