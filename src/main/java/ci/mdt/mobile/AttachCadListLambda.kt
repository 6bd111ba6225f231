/*
 * Reads every stored project and returns them after deduplicateCadProjects.
 */
package ci.mdt.mobile

import ci.mdt.mobile.model.ProjectState

internal suspend fun MdtViewModel.attachCadList(): List<ProjectState> {
        return deduplicateCadProjects(store.list())
    }
