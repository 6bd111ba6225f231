/*
 * Runs a Save As export on the IO dispatcher, then updates the dialog states and reports the
 * outcome. On success the dialog closes and the view model announces the new file with its folder.
 * On failure a toast shows the error.
 */
package ci.mdt.mobile.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.cad.CadSaveAsEngine
import ci.mdt.mobile.cad.CadScene
import ci.mdt.mobile.model.ProjectState
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveAsExport(
    drawingSource: CadScene?,
    p: ProjectState,
    vm: MdtViewModel,
    selectedFormat: ci.mdt.mobile.cad.CadSaveAsEngine.Format,
    stem: String,
    undoStack: SnapshotStateList<WorkspaceEditAction>,
    context: Context,
    localCadFile: File,
    saveAsDxfVersion: MutableState<CadSaveAsEngine.DxfVersion>,
    cadExport: State<Boolean>,
    saveAsBusy: MutableState<Boolean>,
    saveAsOpen: MutableState<Boolean>
) {
    // Any exception thrown by the IO work becomes a failure here and ends in a toast rather than
    // propagating, except cancellation, which is rethrown.
    val result = runCatching {
        withContext(Dispatchers.IO) {
            // A null drawingSource is replaced by an empty CadScene(), so exportCadFile always
            // receives a scene.
            exportCadFile(drawingSource ?: CadScene(), p, vm, selectedFormat, stem, undoStack, context, localCadFile, saveAsDxfVersion, cadExport)
        }
    }
    // This is cleared before either outcome is handled. A cancellation, which runCatching also
    // catches, still resets the busy flag before it is rethrown.
    saveAsBusy.value = false
    result.onSuccess { file ->
        saveAsOpen.value = false
        // parentFile is null for a bare file name, and then the file itself is passed as the
        // folder.
        vm.announceSaved(
            "${selectedFormat.label} créé",
            file,
            file.parentFile ?: file,
            1
        )
    }.onFailure { error ->
        if (error is CancellationException) throw error
        // An exception with a null message falls back to "Conversion impossible".
        Toast.makeText(context, error.message ?: "Conversion impossible", Toast.LENGTH_LONG).show()
    }
}
