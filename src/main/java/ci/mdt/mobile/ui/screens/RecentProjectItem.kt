/*
 * Adds one lazy-list item per recent project, builds that project's card callbacks from the action
 * helpers, and renders a RecentProjectCard with them. The open callback writes to
 * openingProjectId. The export and share callbacks both receive the same four export MutableStates
 * from the caller, so every card reads and writes one shared export state.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.cad.CadSaveAsEngine
import ci.mdt.mobile.model.ProjectState
import kotlinx.coroutines.CoroutineScope

internal fun LazyListScope.recentProjectItems(
    items: List<ProjectState>,
    coroutineScope: CoroutineScope,
    vm: MdtViewModel,
    onWorkspace: () -> Unit,
    openingProjectId: MutableState<String?>,
    exportProject: MutableState<ProjectState?>,
    exportAction: MutableState<RecentExportAction?>,
    exportError: MutableState<String?>,
    exportFormat: MutableState<CadSaveAsEngine.Format?>,
) {
    // No key lambda is given, so items are identified by position. The remember keys include
    // project, so callbacks are rebuilt when a different project lands at that position.
    items(items) { project ->
        // Card callbacks are remembered per project so they survive recomposition.
        val openProject = remember(project, coroutineScope, vm, onWorkspace) {
            openProjectAction(
                project = project,
                coroutineScope = coroutineScope,
                openingProjectId = openingProjectId,
                vm = vm,
                onWorkspace = onWorkspace,
            )
        }
        val selectProject = remember(vm, project) { selectProjectAction(vm, project) }
        val removeProject = remember(vm, project) { removeProjectAction(vm, project) }
        // Keyed only on project, so if the caller passes new MutableState instances, the
        // previously captured ones stay in use until the project changes.
        val startExport = remember(project) {
            exportProjectAction(
                project = project,
                exportProject = exportProject,
                exportAction = exportAction,
                exportError = exportError,
                exportFormat = exportFormat,
            )
        }
        val shareProject = remember(project) {
            shareProjectAction(
                project = project,
                exportProject = exportProject,
                exportAction = exportAction,
                exportError = exportError,
                exportFormat = exportFormat,
            )
        }

        RecentProjectCard(
            project,
            openProject,
            selectProject,
            removeProject,
            startExport,
            shareProject,
        )
    }
}
