/*
 * Renames the captured project through the view model, using its id and the given name.
 */
package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.model.ProjectState

internal class RenameProjectAction(
    private val vm: MdtViewModel,
    private val project: ProjectState,
) : (String) -> Unit {
    override fun invoke(name: String) {
        vm.renameProject(project.id, name)
    }
}
