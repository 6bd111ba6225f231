/*
 * Hashes the file's content with SHA-256 and uses that digest to look up a project. A stream that
 * cannot be opened fails with a French message. The Boolean is true only when a new project was
 * created and the file copied into it.
 */
package ci.mdt.mobile

import android.app.Application
import android.net.Uri
import ci.mdt.mobile.model.ProjectState

// Reuses the project already linked to the file's hash, otherwise creates a new one from the file.
internal val attachCadResult: suspend (Application, Uri, MdtViewModel, String) -> Pair<ProjectState, Boolean> =
    { context, uri, viewModel, displayName ->
        val digest = context.contentResolver.openInputStream(uri)?.use { viewModel.sha256(it) } ?: error("Impossible de lire le fichier sélectionné.")
        val existing = viewModel.findExistingProjectForCad(digest)
        if (existing != null) {
            // Prefers the in-memory current project when it has the same id, so its unsaved state
            // is kept; only lastOpenedAt is refreshed from markOpened.
            val fromCache = (viewModel._current.value?.takeIf { it.id == existing.id } ?: existing).copy(lastOpenedAt = viewModel.store.markOpened(existing.id))
            viewModel.withPersistentSigners(fromCache) to false
        } else {
            // The name is the display name before its last dot, e.g. "site.v2.dxf" becomes
            // "site.v2"; ".dxf" leaves a blank name, so "Plan" is used.
            val project = viewModel.withPersistentSigners(viewModel.store.createBlank(displayName.substringBeforeLast('.').ifBlank { "Plan" }))
            viewModel.store.save(project)
            val copied = try {
                viewModel.importCadToProject(project.id, uri, displayName)
            } catch (error: Throwable) {
                // Removes the just-saved blank project so a failed import leaves nothing behind,
                // then rethrows.
                viewModel.store.delete(project.id)
                throw error
            }
            // Stored only after the copy succeeds, so later lookups by this digest find the
            // project.
            viewModel.persistCadFingerprint(project.id, digest)
            val updated = project.copy(name = copied.nameWithoutExtension.ifBlank { project.name }, cadUri = Uri.fromFile(copied).toString(), cadDisplayName = copied.name, blankDrawing = false)
            viewModel.store.save(updated)
            updated to true
        }
    }
