package ci.mdt.mobile

import ci.mdt.mobile.model.ProjectState

// POST: L'etat est enregistre puis la liste dedupliquee des projets est rechargee.
internal fun MdtViewModel.saveAndList(q: ProjectState): List<ProjectState> {
    // Save comes first so the reloaded list includes this state.
    store.save(q)
    return deduplicateCadProjects(store.list())
}
