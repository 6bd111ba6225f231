/*
 * Opens a project from a tap: a shared id state marks the project being opened, the view model
 * opens it in a coroutine, and the workspace callback runs after success.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.MutableState

import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.model.ProjectState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenProjectAction(
    private val project: ProjectState,
    private val scope: CoroutineScope,
    private val openingProjectId: MutableState<String?>,
    private val vm: MdtViewModel,
    private val onWorkspace: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Ignore taps while another project is still opening.
        if (openingProjectId.value == null) {
            openingProjectId.value = project.id
            scope.launch {
                val opened = vm.openProjectAsync(project.id)
                // Cleared whether or not opening succeeded, so later taps work again.
                openingProjectId.value = null
                if (opened) {
                    onWorkspace()
                }
            }
        }
    }
}
