package ci.mdt.mobile

import ci.mdt.mobile.model.ProjectState

// POST: L'etat charge conserve son identifiant et marque la reouverture.
internal fun MdtViewModel.openProjectLoaded(inMemory: ProjectState?, id: String): ProjectState? {
    // In-memory state wins over the store; returns null when neither has it.
    val loaded = inMemory ?: store.load(id) ?: return null
    return loaded.copy(updatedAt = store.markOpened(id))
}
