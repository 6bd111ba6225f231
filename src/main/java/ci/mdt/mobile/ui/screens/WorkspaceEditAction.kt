/*
 * Describes one undoable workspace edit: deleting a scene entity at an index, replacing one with
 * before and after entity and lot selection, or swapping whole project undo states, each holding
 * both sides.
 */
package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.cad.CadEntity
import ci.mdt.mobile.model.SelectedLotData

internal sealed interface WorkspaceEditAction {
    data class SceneDelete(
        val index: Int,
        val entity: CadEntity,
    ) : WorkspaceEditAction

    data class SceneReplace(
        val index: Int,
        val before: CadEntity,
        val after: CadEntity,
        val lotBefore: SelectedLotData?,
        val lotAfter: SelectedLotData?,
    ) : WorkspaceEditAction

    data class ProjectChange(
        val before: WorkspaceUndoState,
        val after: WorkspaceUndoState,
    ) : WorkspaceEditAction
}
