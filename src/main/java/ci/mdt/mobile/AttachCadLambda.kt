/*
 * Attaches a picked CAD file to a project and updates the view model's state. The file work runs
 * on the IO dispatcher through attachCadResult. On success the current project and the project
 * list are replaced and the import state is reset. On any failure the import state gets the
 * exception's message, or a fixed French fallback.
 */
package ci.mdt.mobile

import android.app.Application
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MdtViewModel.attachCad(
    context: Application,
    uri: Uri,
    displayName: String,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            attachCadResult(context, uri, this@attachCad, displayName)
        }
    }.onSuccess { (project, _) ->
        projectSaveJob?.cancel()
        val current = _current.value
        if (current?.id == project.id) {
            // The workspace scene cache is kept only when the same project stays open with an
            // unchanged cadUri, where null counts as empty.
            if (_current.value?.cadUri.orEmpty() != project.cadUri.orEmpty()) {
                clearWorkspaceSceneCache()
            }
        } else {
            clearWorkspaceSceneCache()
        }
        _current.value = project
        // Reloads the whole list from the store on IO, so a newly created project shows up.
        _projects.value = withContext(Dispatchers.IO) {
            attachCadList()
        }
        _cadImport.value = CadImportUiState()
    }.onFailure { throwable ->
        _cadImport.value = CadImportUiState(
            false,
            error = throwable.message ?: "Impossible d'importer le fichier.",
        )
    }
}
