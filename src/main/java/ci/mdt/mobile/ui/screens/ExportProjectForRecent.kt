/*
 * Exports a recent project, then either shares the produced file at once or opens a
 * create-document picker to save it. Compose states carry the chosen action in and report the
 * pending save path, error text and busy flag out.
 */
package ci.mdt.mobile.ui.screens

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.cad.CadSaveAsEngine
import ci.mdt.mobile.model.ProjectState
import ci.mdt.mobile.security.canExportFormat
import ci.mdt.mobile.ui.mimeFor
import ci.mdt.mobile.ui.shareProducedFile

import java.util.concurrent.CancellationException

internal suspend fun exportProjectForRecent(
    format: CadSaveAsEngine.Format,
    vm: MdtViewModel,
    target: ProjectState,
    context: Context,
    savePicker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    cadExport: State<Boolean>,
    exportAction: MutableState<RecentExportAction?>,
    exportProject: MutableState<ProjectState?>,
    pendingSavePath: MutableState<String?>,
    exportError: MutableState<String?>,
    exportBusy: MutableState<Boolean>,
) {
    try {
        // Both the requested format's extension and the produced file's extension must pass
        // canExportFormat; a failure returns silently, and finally still runs.
        if (!canExportFormat(format.extension, cadExport.value)) return

        // The last argument is false only for SHARE; SAVE or a null action pass true.
        val file = vm.exportRecentProject(target.id, format, exportAction.value != RecentExportAction.SHARE)
        if (!canExportFormat(file.extension, cadExport.value)) return

        if (exportAction.value == RecentExportAction.SHARE) {
            shareProducedFile(context, file)
            exportProject.value = null
            return
        }

        // Stored before launching so finally keeps the busy flag set while the picker is open.
        pendingSavePath.value = file.absolutePath
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = mimeFor(file)
            putExtra(Intent.EXTRA_TITLE, file.name)
        }
        savePicker.launch(intent)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming an export error.
        throw e
    } catch (e: Exception) {
        pendingSavePath.value = null
        exportError.value = e.message ?: "Export impossible"
    } finally {
        // Stay busy while the save picker still holds a pending file.
        if (pendingSavePath.value == null) {
            exportBusy.value = false
        }
    }
}
