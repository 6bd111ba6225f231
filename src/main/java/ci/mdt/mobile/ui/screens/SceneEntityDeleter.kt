/*
 * Bundles the screen state needed to delete a scene entity into an (Int, CadEntity) -> Unit
 * callback. That state covers the busy flag, scene, view model, project, view, selection states,
 * and the undo and redo stacks. Every call forwards these captured values, plus the slot and
 * entity, to deleteSceneEntity in a fixed argument order.
 */
package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.cad.CadEntity
import ci.mdt.mobile.cad.CadNativeWorkspaceView
import ci.mdt.mobile.cad.CadScene
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.ProjectState

internal class SceneEntityDeleter(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val sceneEditBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val scene: androidx.compose.runtime.MutableState<CadScene?>,
    private val vm: MdtViewModel,
    private val p: ProjectState,
    private val cadView: androidx.compose.runtime.MutableState<CadNativeWorkspaceView?>,
    private val selectionInfo: androidx.compose.runtime.MutableState<String?>,
    private val selectedSketchId: androidx.compose.runtime.MutableState<String?>,
    private val selectedLotPoints: androidx.compose.runtime.MutableState<List<Point2>?>,
    private val undoStack: androidx.compose.runtime.snapshots.SnapshotStateList<WorkspaceEditAction>,
    private val redoStack: androidx.compose.runtime.snapshots.SnapshotStateList<WorkspaceEditAction>
) : (Int, CadEntity) -> Unit {
    /**
     * The slot index and entity come from the caller, and no bounds or matching checks happen
     * before they are forwarded.
     */
    override fun invoke(slot: Int, entityOverride: CadEntity) {
        deleteSceneEntity(
            scope, sceneEditBusy, scene, vm, p, cadView, selectionInfo, selectedSketchId, selectedLotPoints, undoStack, redoStack, slot, entityOverride
        )
    }
}
