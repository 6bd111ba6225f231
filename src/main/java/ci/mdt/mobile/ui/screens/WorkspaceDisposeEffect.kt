/*
 * Acts as the DisposableEffect result for the CAD workspace, holding the lifecycle observer, the
 * decoder reference and the shared Compose state that teardown needs. Its order matters: the
 * observer is detached first, the session is saved while all state is intact, and only then is
 * rendering state released.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.cad.CadNativeWorkspaceView
import ci.mdt.mobile.cad.CadScene
import ci.mdt.mobile.cad.CadSnapMode
import ci.mdt.mobile.cad.LegacyDwgSceneDecoderView
import ci.mdt.mobile.data.WorkspaceSessionSnapshot
import ci.mdt.mobile.model.CadMode
import ci.mdt.mobile.model.DrawTool
import ci.mdt.mobile.model.MeasureTool
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.ProjectState
import java.util.concurrent.atomic.AtomicReference

// Saves the session and releases the decoder and the drawn scene when the workspace leaves composition.
class WorkspaceDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val legacyDwgDecoderRef: AtomicReference<LegacyDwgSceneDecoderView?>,
    private val restoredSession: WorkspaceSessionSnapshot?,
    private val vm: MdtViewModel,
    private val project: ProjectState,
    private val pickingParcel: Boolean,
    private val measurePoints: SnapshotStateList<Point2>,
    private val cadView: MutableState<CadNativeWorkspaceView?>,
    private val scene: MutableState<CadScene?>,
    private val mode: MutableState<CadMode>,
    private val drawTool: MutableState<DrawTool>,
    private val objectSnapEnabled: MutableState<Boolean>,
    private val objectSnapModes: MutableState<Set<CadSnapMode>>,
    private val measureTool: MutableState<MeasureTool>,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first so it receives no further lifecycle events during
        // teardown.
        lifecycleOwner.lifecycle.removeObserver(observer)
        // This runs before the view's scene is replaced below, so the saved session still sees the
        // view and scene as they were.
        persistWorkspaceSessionNow(
            restoredSession,
            vm,
            project,
            pickingParcel,
            measurePoints,
            cadView,
            scene,
            mode,
            drawTool,
            objectSnapEnabled,
            objectSnapModes,
            measureTool,
        )
        // getAndSet(null) empties the shared reference atomically, so this path disposes a given
        // decoder at most once.
        legacyDwgDecoderRef.getAndSet(null)?.disposeDecoder()
        // Only the view's scene is swapped for an empty CadScene. The scene state holder is left
        // unchanged.
        cadView.value?.scene = CadScene()
    }
}
