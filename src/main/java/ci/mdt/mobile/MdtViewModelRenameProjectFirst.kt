package ci.mdt.mobile

import ci.mdt.mobile.model.ProjectState

// POST: L'interface publie exactement la liste renommee.
internal fun MdtViewModel.publishRenamedProjects(list: List<ProjectState>) {
    // Replaces the whole list; the caller must pass it already renamed.
    _projects.value = list
}
