package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.MutableState
import ci.mdt.mobile.cad.CadCoordinateEdit
import ci.mdt.mobile.cad.CadNativeWorkspaceView

private class CoordinateSelectionHandler(
    private val selectionInfo: MutableState<String>,
    private val selectedSketchId: MutableState<String?>,
    private val coordinateEditMode: MutableState<Boolean>,
    private val cadView: MutableState<CadNativeWorkspaceView?>,
    private val coordinateTarget: MutableState<CadCoordinateEdit.Target?>,
) : (String?, String?) -> Unit {
    /**
     * Either argument may be null; both are forwarded unchanged.
     */
    override fun invoke(first: String?, second: String?) {
        // first and second keep their order, so swapping them here would swap their roles in
        // coordinateSelection.
        coordinateSelection(selectionInfo, selectedSketchId, coordinateEditMode, cadView, coordinateTarget, first, second)
    }
}
