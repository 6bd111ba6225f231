/*
 * Wraps entity deletion as a reusable callback: it captures the screen's shared state holders and
 * undo/redo stacks once, then forwards each index and entity together with all of them to
 * deleteSceneEntity.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.cad.CadEntity
import ci.mdt.mobile.cad.CadNativeWorkspaceView
import ci.mdt.mobile.cad.CadScene
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.ProjectState
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing (Int, CadEntity) -> Unit lets an instance stand in wherever a lambda of that type
 * is expected.
 */
internal class DeleteSceneEntityHandler(
    private val scope: CoroutineScope,
    private val sceneEditBusy: MutableState<Boolean>,
    private val scene: MutableState<CadScene?>,
    private val vm: MdtViewModel,
    private val p: ProjectState,
    private val cadView: MutableState<CadNativeWorkspaceView?>,
    private val selectionInfo: MutableState<String?>,
    private val selectedSketchId: MutableState<String?>,
    private val selectedLotPoints: MutableState<List<Point2>?>,
    private val undoStack: SnapshotStateList<WorkspaceEditAction>,
    private val redoStack: SnapshotStateList<WorkspaceEditAction>,
) : (Int, CadEntity) -> Unit {
    override fun invoke(index: Int, entity: CadEntity) {
        // The holders are passed rather than their values, so the callee sees the scene, selection
        // and stacks as they are at call time.
        deleteSceneEntity(scope, sceneEditBusy, scene, vm, p, cadView, selectionInfo, selectedSketchId, selectedLotPoints, undoStack, redoStack, index, entity)
    }
}
