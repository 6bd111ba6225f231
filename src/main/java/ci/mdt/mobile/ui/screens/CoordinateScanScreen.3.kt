package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ci.mdt.mobile.model.ScanRow
import ci.mdt.mobile.scan.CoordinateScanPage
import ci.mdt.mobile.scan.CoordinateScanRows
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun readImages(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    pages: MutableState<List<CoordinateScanPage>>, selectedPageId: MutableState<String>,
    expandedRow: MutableIntState, rowFilter: MutableIntState,
    status: MutableState<String>,
    inputs: List<Pair<String, suspend () -> File>>, rereadId: String?
): Boolean {
    // Returns false when a read is already running or nothing was given, so the caller can tell
    // that no work started.
    if (busy.value || inputs.isEmpty()) return false
    val firstPages = inputs.map { CoordinateScanPage(title = it.first, statusText = "En attente de lecture…") }
    val targetPages = if (rereadId != null) {
        // Throws if rereadId names no existing page. On a reread targetPages holds one page, so
        // inputs must hold exactly one entry.
        val old = pages.value.first { it.id == rereadId }
        listOf(old.copy(error = null, statusText = "Nouvelle lecture en attente…"))
    } else firstPages
    // Une fiche de saisie manuelle vide et seule est remplacée par les images importées.
    pages.value = if (rereadId != null) pages.value.map { if (it.id == rereadId) targetPages.first() else it }
    else pages.value.filterNot { it.title == "Saisie manuelle" && it.error == null && it.sourcePath == null && it.rows.none { r -> CoordinateScanRows.active(r) } && pages.value.size == 1 } + firstPages
    // Set before launching so a second call made meanwhile returns false.
    busy.value = true
    scope.launch {
        try {
            inputs.forEachIndexed { index, (_, sourceJob) ->
                val pageTarget = targetPages[index]
                selectedPageId.value = pageTarget.id
                expandedRow.intValue = -1
                rowFilter.intValue = 0
                status.value = "Image ${index + 1}/${inputs.size} · import…"
                // Kept outside the try so a page that fails recognition still records the imported
                // file.
                var sourcePath: String? = null
                try {
                    val source = withContext(Dispatchers.IO) { sourceJob() }
                    sourcePath = source.absolutePath
                    pages.value = pages.value.map { if (it.id == pageTarget.id) it.copy(sourcePath = source.absolutePath) else it }
                    val table = withContext(Dispatchers.IO) { recognizeTable(source, index, inputs, status) }
                    // With no rows found, three blank rows B01 to B03 are offered for manual
                    // entry.
                    val normalizedRows = if (table.rows.isEmpty()) List(3) { ScanRow(label = "B%02d".format(it + 1), resultCompatible = true) } else table.rows
                    val pointText = if (table.detectedPointCount > 0) "${table.detectedPointCount}" else ""
                    val statusText = if (table.detectedPointCount == 0) "Aucun tableau lisible. La saisie manuelle reste disponible." else "${table.tableCount} tableau(x) · ${table.reliableRows} ligne(s) validée(s) automatiquement, ${table.reviewRows} à vérifier."
                    pages.value = pages.value.map {
                        if (it.id == pageTarget.id) it.copy(rows = normalizedRows, pointCountText = pointText, detectedPointCount = table.detectedPointCount, error = null, statusText = statusText) else it
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    pages.value = pages.value.map {
                        if (it.id == pageTarget.id) it.copy(
                            sourcePath = sourcePath,
                            error = error.message ?: "Lecture impossible.",
                            statusText = "Image à reprendre ou à compléter manuellement."
                        ) else it
                    }
                }
            }
            selectedPageId.value = targetPages.first().id
            status.value = "${inputs.size} image(s) traitée(s). Vérifiez chaque fiche avant de regrouper les contours."
        } finally {
            busy.value = false
        }
    }
    return true
}
