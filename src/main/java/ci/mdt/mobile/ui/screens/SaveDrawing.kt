/*
 * Copies an exported drawing file into a chosen content Uri on the IO dispatcher. On success it
 * shows a toast and clears the pending export. On failure it stores the error message. exportBusy
 * is reset in every outcome.
 */
package ci.mdt.mobile.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ci.mdt.mobile.model.ProjectState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveDrawing(
    context: Context,
    uri: Uri,
    file: File,
    exportProject: MutableState<ProjectState?>,
    exportError: MutableState<String?>,
    exportBusy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            // Mode "wt" truncates any existing content, so a shorter drawing never leaves trailing
            // bytes from an older file.
            val output = checkNotNull(context.contentResolver.openOutputStream(uri, "wt")) {
                "Destination inaccessible."
            }
            output.use { destination -> file.inputStream().use { source -> source.copyTo(destination) } }
        }
        Toast.makeText(context, "Dessin enregistré", Toast.LENGTH_LONG).show()
        exportProject.value = null
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        exportError.value = error.message ?: "Enregistrement impossible"
    } finally {
        // Runs even on cancellation, so busy is never left stuck on true.
        exportBusy.value = false
    }
}
