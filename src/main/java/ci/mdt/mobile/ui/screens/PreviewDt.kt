/*
 * Runs a DT preview off the main thread and hands the result to the screen. The busy flag is
 * raised before generation and lowered once it ends, whether it succeeded or not. The file work
 * runs through previewDtFile on the IO dispatcher. The file then goes to the PDF or the CAD
 * callback, chosen by the same pdf flag that picked its format, and failures other than
 * cancellation become a long Toast.
 */
package ci.mdt.mobile.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.DtInfo
import ci.mdt.mobile.model.ProjectState
import ci.mdt.mobile.model.SelectedLotData
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun previewDt(
    pdf: Boolean,
    onPreviewPdf: (File) -> Unit,
    onPreviewCad: (File) -> Unit,
    busy: MutableState<Boolean>,
    ctx: Context,
    project: ProjectState,
    effective: DtInfo,
    docBornes: List<Borne>,
    selectedLot: SelectedLotData?,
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
) {
    busy.value = true
    // runCatching also captures exceptions thrown out of withContext, so the chained also resets
    // busy on success and failure alike.
    val result = runCatching {
        withContext(Dispatchers.IO) {
            previewDtFile(ctx, project, effective, docBornes, selectedLot, pdf, mainScale, situationScale, showMainAngles, showMainDistances, showMainBornes, showMainCrosses, showMainNeighborLots, showMainIlots, showSituationLots, showSituationIlots)
        }
    }.also { busy.value = false }
    // Only the callback matching pdf is used, and neither runs when generation failed.
    if (pdf) result.onSuccess(onPreviewPdf) else result.onSuccess(onPreviewCad)
    result.onFailure {
        // Cancellation must propagate instead of being reported to the user
        if (it is CancellationException) throw it
        // A failure without a message falls back to the fixed French text.
        Toast.makeText(ctx, it.message ?: "Visualisation DT impossible", Toast.LENGTH_LONG).show()
    }
}
