/*
 * Wraps sketch-creation handling as a reusable callback. The constructor captures the context,
 * view model and project state, along with the screen's mode, tool, selection, section-KML and
 * clipping state holders and the undo/redo stacks. Each new sketch is forwarded with all of them
 * to handleSketchCreated. Because holders are captured rather than their values, the callee reads
 * and updates the screen's live state at the moment a sketch arrives.
 */
package ci.mdt.mobile.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.cad.CadNativeWorkspaceView
import ci.mdt.mobile.cad.CadSaveAsEngine
import ci.mdt.mobile.cad.SectionKmlSelection
import ci.mdt.mobile.model.CadMode
import ci.mdt.mobile.model.DrawTool
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.ProjectState
import ci.mdt.mobile.model.SketchEntity

/**
 * Implements (SketchEntity) -> Unit so an instance can be passed wherever a sketch callback lambda
 * is expected.
 */
internal class SketchCreatedHandler1(
    private val context: Context,
    private val vm: MdtViewModel,
    private val identifying: MutableState<Boolean>,
    private val sectionKmlMode: MutableState<Boolean>,
    private val sectionKmlManualDrawPending: MutableState<Boolean>,
    private val selectedSections: SnapshotStateList<SectionKmlSelection>,
    private val p: ProjectState,
    private val error: MutableState<String?>,
    private val mode: MutableState<CadMode>,
    private val drawTool: MutableState<DrawTool>,
    private val cadView: MutableState<CadNativeWorkspaceView?>,
    private val idPanelMinimized: MutableState<Boolean>,
    private val selectionInfo: MutableState<String?>,
    private val clippingMode: MutableState<Boolean>,
    private val clipPendingPoints: MutableState<List<Point2>>,
    private val clipExportFormat: MutableState<CadSaveAsEngine.Format?>,
    private val clipExportDialog: MutableState<Boolean>,
    private val undoStack: SnapshotStateList<WorkspaceEditAction>,
    private val redoStack: SnapshotStateList<WorkspaceEditAction>,
) : (SketchEntity) -> Unit {
    override fun invoke(sketch: SketchEntity) {
        // Arguments must follow handleSketchCreated's parameter order, with the sketch last;
        // several share the type MutableState<Boolean>, so swapping two of them would still
        // compile.
        handleSketchCreated(context, vm, identifying, sectionKmlMode, sectionKmlManualDrawPending, selectedSections, p, error, mode, drawTool, cadView, idPanelMinimized, selectionInfo, clippingMode, clipPendingPoints, clipExportFormat, clipExportDialog, undoStack, redoStack, sketch)
    }
}
