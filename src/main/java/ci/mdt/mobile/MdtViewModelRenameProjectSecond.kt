package ci.mdt.mobile

import ci.mdt.mobile.model.ProjectState

// POST: L'interface publie exactement la liste renommee.
internal fun MdtViewModel.publishRenamedProjectsAgain(list: List<ProjectState>) {
    // Publishes the given list as is, without deduplication or a store reload.
    _projects.value = list
}
