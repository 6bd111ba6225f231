/*
 * Turns sketch-creation handling into a callback object. It holds the context, view model and
 * project state, plus the screen's mode, drawing tool, selection, section-KML, clipping and export
 * state holders and the undo/redo stacks. Every created sketch is handed, together with that
 * captured state, to handleSketchCreated. Since the holders themselves are kept, any change the
 * callee makes to them is visible to the rest of the screen.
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
 * As an implementation of (SketchEntity) -> Unit, an instance can be supplied directly where a
 * sketch callback is required.
 */
internal class SketchCreatedHandler2(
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
        // The call relies on positional order matching handleSketchCreated. Many parameters share
        // the types MutableState<Boolean> or SnapshotStateList, so a misordered pair would compile
        // without error.
        handleSketchCreated(context, vm, identifying, sectionKmlMode, sectionKmlManualDrawPending, selectedSections, p, error, mode, drawTool, cadView, idPanelMinimized, selectionInfo, clippingMode, clipPendingPoints, clipExportFormat, clipExportDialog, undoStack, redoStack, sketch)
    }
}
