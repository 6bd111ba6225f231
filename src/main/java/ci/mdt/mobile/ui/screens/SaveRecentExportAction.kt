/*
 * Starts a save export of one project: invoking it, or calling requestSave directly, passes the
 * project and the shared export states to requestRecentExport with the SAVE action.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.MutableState

import ci.mdt.mobile.cad.CadSaveAsEngine
import ci.mdt.mobile.model.ProjectState

internal class SaveRecentExportAction(
    private val project: ProjectState,
    private val exportProject: MutableState<ProjectState?>,
    private val exportAction: MutableState<RecentExportAction?>,
    private val exportError: MutableState<String?>,
    private val exportFormat: MutableState<CadSaveAsEngine.Format?>,
) : () -> Unit {
    override fun invoke() {
        // Invoking and calling requestSave behave identically.
        requestSave()
    }

    fun requestSave() {
        requestRecentExport(
            exportProject,
            exportAction,
            exportError,
            exportFormat,
            project,
            RecentExportAction.SAVE,
        )
    }
}
