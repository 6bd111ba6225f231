/*
 * Saves the PL snapshot through the view model, then builds the export document bundle on the IO
 * dispatcher, raising the shared busy flag for the whole run. A successful bundle's primary file,
 * directory and count are announced as saved under the Downloads folder. Any other failure is
 * shown as a long Toast.
 */
package ci.mdt.mobile.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.cad.GeneratedCadFormat
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.PlInfo
import ci.mdt.mobile.model.ProjectState
import ci.mdt.mobile.model.SelectedLotData
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Persiste le PL puis produit le bundle du document hors du thread UI ([producePlExportDocumentBundle]),
 * en signalant l'occupation via [busy].
 */
internal class PlExportRunner(
    private val busy: MutableState<Boolean>,
    private val vm: MdtViewModel,
    private val snapshot: PlInfo,
    private val project: ProjectState,
    private val ctx: Context,
    private val folder: String,
    private val docBornes: List<Borne>,
    private val selectedLot: SelectedLotData?,
    private val format: GeneratedCadFormat,
    private val scale: MutableIntState,
) {
    /**
     * Runs both steps inside runCatching, then lowers busy before either branch. A cancellation is
     * rethrown rather than shown, so only real errors reach the Toast.
     */
    suspend fun run() {
        busy.value = true
        runCatching {
            // Projet renvoyé par la sauvegarde, sinon le projet courant.
            val trackedProject = vm.persistPlSnapshot(snapshot, false) ?: project
            // Only bundle production leaves the caller's dispatcher; the result and the Toast come
            // back on it.
            withContext(Dispatchers.IO) {
                producePlExportDocumentBundle(vm, trackedProject, ctx, folder, snapshot, docBornes, selectedLot, format, scale)
            }
        }.also { busy.value = false }
            .onSuccess { b -> vm.announceSaved("Téléchargements / $folder", b.primary, b.directory, b.count) }
            .onFailure { e ->
                if (e is CancellationException) throw e
                // Errors without a message fall back to a fixed French text.
                Toast.makeText(ctx, e.message ?: "Production du PL impossible", Toast.LENGTH_LONG).show()
            }
    }

}
