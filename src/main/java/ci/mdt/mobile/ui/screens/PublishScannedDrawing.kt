/*
 * Saves the combined scan geometry as one named drawing through the view model, shows a short
 * toast and then calls onDrawingReady. Errors go to setError for the given page, cancellation is
 * rethrown, and busy is reset whatever happens.
 */
package ci.mdt.mobile.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.scan.CoordinateScanBatch
import ci.mdt.mobile.scan.CoordinateScanPage
import ci.mdt.mobile.scan.createScannedDrawing
import java.util.concurrent.CancellationException

internal suspend fun publishScannedDrawing(
    vm: MdtViewModel,
    name: String,
    geometry: CoordinateScanBatch.Geometry,
    context: Context,
    onDrawingReady: () -> Unit,
    status: MutableState<String>,
    pendingDrawingPages: MutableState<List<CoordinateScanPage>>,
    pages: MutableState<List<CoordinateScanPage>>,
    page: CoordinateScanPage,
    busy: MutableState<Boolean>,
) {
    try {
        status.value = "Enregistrement des contours dans un seul dessin…"
        vm.createScannedDrawing(name, geometry.bornes, geometry.sketch)
        // The count comes from pendingDrawingPages, not from the geometry: three pending pages
        // give "3 contour(s) dans le dessin …".
        val count = pendingDrawingPages.value.size
        Toast.makeText(
            context,
            "$count contour(s) dans le dessin « $name »",
            Toast.LENGTH_SHORT,
        ).show()
        // Runs only after createScannedDrawing returns, because an exception jumps straight to the
        // catch blocks.
        onDrawingReady()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setError(
            pages,
            page = page,
            message = e.message ?: "Impossible de créer le dessin.",
        )
    } finally {
        busy.value = false
    }
}
