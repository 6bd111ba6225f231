/*
 * Deletes the captured project by passing its id to the view model when invoked.
 */
package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.model.ProjectState

internal class DeleteProjectAction(
    private val vm: MdtViewModel,
    private val project: ProjectState,
) : () -> Unit {
    override fun invoke() {
        vm.deleteProject(project.id)
    }
}
