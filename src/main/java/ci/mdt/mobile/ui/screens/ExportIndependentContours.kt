/*
 * Writes every scanned page in the snapshot into one timestamped DXF in the project's
 * "Coordonnees_scanner" folder, then announces the saved file and reports how many pages went in.
 * Geometry building and file writing run on the IO dispatcher. Failures are reported through
 * setError for the given page, and busy is cleared in every outcome.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.MutableState
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.cad.DrawingExporter
import ci.mdt.mobile.scan.CoordinateScanBatch
import ci.mdt.mobile.scan.CoordinateScanPage
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportIndependentContours(
    vm: MdtViewModel,
    snapshot: List<CoordinateScanPage>,
    status: MutableState<String>,
    hint: Pair<Int, Boolean>?,
    pages: MutableState<List<CoordinateScanPage>>,
    page: CoordinateScanPage,
    busy: MutableState<Boolean>,
) {
    try {
        status.value = "Export des contours indépendants…"
        // Falls back to ensureProject when no project is current.
        val project = vm.current.value ?: vm.ensureProject()
        val dir = File(vm.projectStore().projectDir(project.id), "Coordonnees_scanner").also { dir ->
            dir.mkdirs()
        }
        // The millisecond timestamp gives repeated exports distinct names, so an earlier file is
        // normally not overwritten.
        val file = File(dir, "SCAN_COORD_${System.currentTimeMillis()}.dxf")
        withContext(Dispatchers.IO) {
            val geometry = CoordinateScanBatch.geometry(
                snapshot,
                hint,
                false,
            )
            DrawingExporter.exportDxf(file, geometry.bornes, geometry.sketch)
        }
        vm.announceSaved(
            "Coordonnées exportées",
            file,
            dir,
            1,
        )
        status.value = "${snapshot.size} contour(s) exporté(s) dans un seul DXF."
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation ends the call instead of being shown as an
        // export error.
        throw e
    } catch (e: Exception) {
        setError(
            pages,
            page = page,
            message = e.message ?: "L’export a échoué.",
        )
    } finally {
        busy.value = false
    }
}
