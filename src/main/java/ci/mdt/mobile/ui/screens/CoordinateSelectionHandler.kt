/*
 * Binds the selection, sketch, edit-mode, view and coordinate-target states into a (String?,
 * String?) -> Unit callback that forwards each call to coordinateSelection.
 */
package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.cad.CadCoordinateEdit
import ci.mdt.mobile.cad.CadNativeWorkspaceView

internal class CoordinateSelectionHandler(
    private val selectionInfo: androidx.compose.runtime.MutableState<String?>,
    private val selectedSketchId: androidx.compose.runtime.MutableState<String?>,
    private val coordinateEditMode: androidx.compose.runtime.MutableState<Boolean>,
    private val cadView: androidx.compose.runtime.MutableState<CadNativeWorkspaceView?>,
    private val coordinateTarget: androidx.compose.runtime.MutableState<CadCoordinateEdit.Target?>
) : (String?, String?) -> Unit {
    /**
     * Both arguments may be null; they are passed through as-is, after the five captured states,
     * with no checks here.
     */
    override fun invoke(info: String?, sketchId: String?) {
        coordinateSelection(
            selectionInfo, selectedSketchId, coordinateEditMode, cadView, coordinateTarget, info, sketchId
        )
    }
}
