package ci.mdt.mobile

import ci.mdt.mobile.model.PlRevision
import ci.mdt.mobile.model.ProjectState

// POST: Les projets retournes sont dedupliques, accompagnes des revisions PL.
internal fun MdtViewModel.loadRefreshed(): Pair<List<ProjectState>, List<PlRevision>> =
    deduplicateCadProjects(store.list()) to plRevisionStore.list()
