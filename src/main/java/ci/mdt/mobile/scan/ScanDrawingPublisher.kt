package ci.mdt.mobile.scan

import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.SketchEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── Publication des dessins scannés ──────────────────────────────────────────

/**
 * Crée un nouveau projet local portant le nom donné et contenant les bornes
 * et le croquis fournis, l'enregistre via (ProjectStore) puis l'ouvre
 * (openProjectAsync). Lève une exception si l'ouverture échoue.
 */
suspend fun MdtViewModel.createScannedDrawing(
    name: String,
    bornes: List<Borne>,
    sketch: List<SketchEntity>
): Unit {
    // Creation and save run on the IO dispatcher, and opening runs afterwards.
    val projectId = withContext(Dispatchers.IO) {
        val store = projectStore()
        val state = store.createBlank(name)
        // The id is read from the blank state, which copy keeps.
        store.save(state.copy(bornes = bornes, sketch = sketch))
        state.id
    }
    // If opening fails, the project stays saved and check throws IllegalStateException.
    check(openProjectAsync(projectId)) { "Impossible d’ouvrir le dessin scanné enregistré." }
}
