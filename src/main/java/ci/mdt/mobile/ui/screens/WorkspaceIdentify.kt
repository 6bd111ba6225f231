/*
 * Runs lot identification on Dispatchers.Default and routes the outcome to the workspace state. On
 * success, the identification selection is cleared in both the Compose list and any attached view,
 * and then finishIdentification receives the result along with all the workspace state. On
 * failure, progress is reset and an error message is set.
 */
package ci.mdt.mobile.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.cad.CadNativeWorkspaceView
import ci.mdt.mobile.cad.CadScene
import ci.mdt.mobile.cad.CadSnapMode
import ci.mdt.mobile.data.WorkspaceSessionSnapshot
import ci.mdt.mobile.model.CadMode
import ci.mdt.mobile.model.DrawTool
import ci.mdt.mobile.model.MeasureTool
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.ProjectState
import ci.mdt.mobile.model.SelectedLotData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Identification calculée hors du thread UI ; en cas de succès la sélection
// d'identification est vidée puis l'identification est finalisée, sinon
// l'erreur est affichée.
internal suspend fun runIdentification(scene: CadScene, selected: List<SelectedLotData>?, project: ProjectState, showIdLocatorCircles: MutableState<Boolean>, idSelectedLots: SnapshotStateList<SelectedLotData>, cadView: MutableState<CadNativeWorkspaceView?>, vm: MdtViewModel, scope: CoroutineScope, identifying: MutableState<Boolean>, progress: MutableState<Pair<Int, String>?>, context: Context, onLocalize: () -> Unit, cadExport: State<Boolean>, showIdLotIlotLabels: MutableState<Boolean>, error: MutableState<String?>, selectionInfo: MutableState<String?>, selectedLotPoints: MutableState<List<Point2>?>, selectedSketchId: MutableState<String?>, restoredSession: WorkspaceSessionSnapshot?, pickingParcel: Boolean, measurePoints: SnapshotStateList<Point2>, sceneState: MutableState<CadScene?>, mode: MutableState<CadMode>, drawTool: MutableState<DrawTool>, objectSnapEnabled: MutableState<Boolean>, objectSnapModes: MutableState<Set<CadSnapMode>>, measureTool: MutableState<MeasureTool>) {
    // runCatching covers only the background computation, so an exception thrown by
    // finishIdentification is not caught here.
    val result = runCatching {
        withContext(Dispatchers.Default) {
            identifyInBackground(scene, selected, project, showIdLocatorCircles)
        }
    }
    if (result.isSuccess) {
        val data = result.getOrThrow()
        idSelectedLots.clear()
        // The view can be null, so its selection is cleared only when a view is attached;
        // idSelectedLots is cleared either way.
        val view = cadView.value
        if (view != null) {
            view.idSelectionLots = emptyList()
        }
        finishIdentification(vm, scope, project, identifying, progress, context, onLocalize, cadExport, showIdLotIlotLabels, error, cadView, selectionInfo, selectedLotPoints, selectedSketchId, restoredSession, pickingParcel, measurePoints, sceneState, mode, drawTool, objectSnapEnabled, objectSnapModes, measureTool, data)
    }
    // exceptionOrNull is null after a success, so at most one of the two branches runs.
    val e = result.exceptionOrNull()
    if (e != null) {
        // Progress is set to null before the message is stored; an exception with a null message
        // falls back to "Identification impossible".
        progress.value = null
        val message = e.message
        error.value = message ?: "Identification impossible"
    }
}
