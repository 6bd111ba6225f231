/*
 * Holds one undo snapshot of the workspace: sketch entities, bornes and, optionally, a selected
 * lot with a restore flag.
 */
package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.SelectedLotData
import ci.mdt.mobile.model.SketchEntity

internal data class WorkspaceUndoState(
    val sketch: List<SketchEntity>,
    val bornes: List<Borne>,
    val selectedLot: SelectedLotData? = null,
    val restoreSelectedLot: Boolean = false,
)
