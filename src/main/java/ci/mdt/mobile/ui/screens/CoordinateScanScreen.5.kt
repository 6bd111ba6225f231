/*
 * Compose screen that keeps a batch of scanned coordinate-table pages in remembered state. It runs
 * on-device table recognition on a page's source photo, lets the user validate or extend the rows,
 * and then either saves the batch as a drawing or sends the rows through the view model. Changes
 * to a single page go through CoordinateScanBatch.replace, so the pages list is swapped for a new
 * list rather than edited in place. Saving and sending both stop while photos are pending or while
 * CoordinateScanBatch.blockingMessage returns text. A shared busy flag is raised for each
 * background task and disables most buttons until the task ends.
 */
package ci.mdt.mobile.ui.screens

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.model.ScanRow
import ci.mdt.mobile.scan.CoordinateScanBatch
import ci.mdt.mobile.scan.CoordinateScanPage
import ci.mdt.mobile.scan.CoordinateScanRows
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Coordinate-table scan screen: read table photos into rows, check and fix them, then save a drawing or submit the rows.
@Composable
fun CoordinateScanScreen(model: MdtViewModel, onOpenPlan: () -> Unit, onBack: () -> Unit = {}) {
    // busy is set before each coroutine starts and cleared at the end of that coroutine; the
    // failure paths also clear it, because runCatching absorbs the exception.
    val context = LocalContext.current; val scope = rememberCoroutineScope(); val busy = remember { mutableStateOf(false) }
    // selectedId picks which page is shown; while it is null or matches no page, the last page in
    // the list is shown instead.
    val pages = remember { mutableStateOf<List<CoordinateScanPage>>(emptyList()) }; val selectedId = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    // Index into the shown page's rows, used only to bold the tapped row; it is not reset when the
    // shown page changes.
    val selectedRow = remember { mutableIntStateOf(0) }
    // drawingArea is computed once when the save dialog opens, so the dialog shows the area of the
    // frozen snapshot.
    val saveOpen = remember { mutableStateOf(false) }; val saveTitle = remember { mutableStateOf("") }; val drawingArea = remember { mutableStateOf(0.0) }
    // Assign a new list to this state to make Compose notice the change; mutating the existing
    // ArrayList would not recompose.
    val photoPaths = remember { mutableStateOf(arrayListOf<String>()) }; val photoDialog = remember { mutableStateOf(false) }
    // Snapshot of the pages taken when the save dialog opens; confirming checks and saves this
    // copy instead of the live list.
    val locked = remember { mutableStateOf<List<CoordinateScanPage>>(emptyList()) }
    // Read at call time, so a send or save uses the model's UTM zone and hemisphere flag as they
    // stand at that moment.
    fun projectUtmHint(): Pair<Int, Boolean> = Pair(model.utmZone.value, model.utmNorth.value)
    // The copy is tagged with extractor "edit", which replaces any earlier "local" tag after a
    // manual change.
    fun updateRows(page: CoordinateScanPage, rows: List<ScanRow>) { pages.value = CoordinateScanBatch.replace(pages.value, page.copy(rows = rows, extractor = "edit")) }
    // With no page there is nowhere to put the message, so the call does nothing; passing null
    // clears the page's error.
    fun setError(page: CoordinateScanPage?, value: String?) { if (page != null) pages.value = CoordinateScanBatch.replace(pages.value, page.copy(errorMessage = value)) }
    fun openSourceImage(page: CoordinateScanPage, file: File) {
        // The authority must match the app's FileProvider declaration; a file outside its paths,
        // or no app able to view images, throws and is reported on the page.
        runCatching { val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file); context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) }.onFailure { setError(page, "Impossible d'ouvrir l'image source.") }
    }
    fun scanLocal(page: CoordinateScanPage, file: File) {
        // Recognition runs on the IO dispatcher, and the rows of all detected tables are joined
        // into one list. An empty result is reported as an error, and the page is left as it was.
        // Otherwise the page's rows are replaced, its warnings are stored, it becomes the selected
        // page, and selection returns to row 0.
        busy.value = true; setError(page, null); message.value = null; scope.launch { val result = runCatching { withContext(Dispatchers.IO) { TableOcr.recognize(file) } }.onFailure { setError(page, it.message ?: it.javaClass.simpleName) }.getOrNull(); if (result != null) { val rows = result.tables.flatMap { it.rows }; if (rows.isEmpty()) { setError(page, "Aucune ligne exploitable lue sur ${page.displayName}.") } else { pages.value = CoordinateScanBatch.replace(pages.value, page.copy(rows = rows, extractor = "local", warnings = result.warnings, errorMessage = null)); selectedId.value = page.id; selectedRow.intValue = 0; message.value = "${rows.size} ligne(s) détectées sur ${page.displayName}. Contrôlez avant envoi." } }; busy.value = false }
    }
    // Example: with pages A and B and no selection, B is shown. This is null only when the list is
    // empty.
    val page = pages.value.firstOrNull { it.id == selectedId.value } ?: pages.value.lastOrNull()
    // Confirm re-checks the pages frozen when the dialog opened before saving them; cancel keeps the rows editable.
    fun confirmScan() { val blocked = CoordinateScanBatch.blockingMessage(locked.value); if (blocked != null) { saveOpen.value = false; Toast.makeText(context, blocked, Toast.LENGTH_LONG).show(); return }; val title = saveTitle.value.trim().ifBlank { "Dessins scannés" }; val geometry = CoordinateScanBatch.geometry(locked.value, projectUtmHint()); saveOpen.value = false; busy.value = true; scope.launch { runCatching { model.saveScannedDrawing(title, geometry) }.onSuccess { locked.value = emptyList(); pages.value = emptyList(); Toast.makeText(context, "Dessin enregistré.", Toast.LENGTH_SHORT).show(); onOpenPlan() }.onFailure { setError(page, it.message ?: it.javaClass.simpleName) }; busy.value = false } }
    // Pending photos open their dialog first. The default title stamps the current time with a
    // Locale.US pattern, so its digits stay ASCII on any device. The area shown is the sum of each
    // page's polygon area.
    fun saveDrawing() { if (photoPaths.value.isNotEmpty()) { photoDialog.value = true; return }; val blocked = CoordinateScanBatch.blockingMessage(pages.value); if (blocked != null) { Toast.makeText(context, blocked, Toast.LENGTH_LONG).show() } else { locked.value = pages.value.toList(); drawingArea.value = pages.value.sumOf { CoordinateScanBatch.area(CoordinateScanBatch.points(it)) }; saveTitle.value = "Dessin scan " + SimpleDateFormat("yyyy-MM-dd HHmm", Locale.US).format(Date()); saveOpen.value = true } }
    // The list is copied before the send, so edits made during the upload do not change what is
    // sent. Unlike saving, the block check is called with false as its second argument.
    fun submitRows() { if (photoPaths.value.isNotEmpty()) { photoDialog.value = true; return }; val list = pages.value.toList(); val blocked = CoordinateScanBatch.blockingMessage(list, false); if (blocked != null) { Toast.makeText(context, blocked, Toast.LENGTH_LONG).show() } else { val hint = projectUtmHint(); busy.value = true; setError(page, null); scope.launch { runCatching { model.submitScanRows(list, hint) }.onSuccess { message.value = "Lignes envoyées." }.onFailure { setError(page, it.message ?: it.javaClass.simpleName) }; busy.value = false } } }
    // Locale.US makes the decimal separator a dot, so 1234.5 is shown as "1234.50". Cancelling
    // leaves locked as it is; the next save overwrites it.
    if (saveOpen.value) AlertDialog(onDismissRequest = { saveOpen.value = false }, title = { Text("Enregistrer le dessin") }, text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { OutlinedTextField(saveTitle.value, { saveTitle.value = it }, label = { Text("Titre") }); Text("Surface : ${"%.2f".format(Locale.US, drawingArea.value)}") } }, confirmButton = { TextButton(onClick = { confirmScan() }) { Text("Enregistrer") } }, dismissButton = { TextButton(onClick = { saveOpen.value = false }) { Text("Annuler") } })
    // "Ignorer" drops the pending photos, which removes the gate in saveDrawing and submitRows;
    // "OK" only closes the dialog.
    if (photoDialog.value) AlertDialog(onDismissRequest = { photoDialog.value = false }, title = { Text("Photos à traiter") }, text = { Text("${photoPaths.value.size} photo(s) en attente.") }, confirmButton = { TextButton(onClick = { photoDialog.value = false }) { Text("OK") } }, dismissButton = { TextButton(onClick = { photoPaths.value = arrayListOf(); photoDialog.value = false }) { Text("Ignorer") } })

    Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text("Scan tableau", style = MaterialTheme.typography.headlineSmall); Text("Photo → OCR → contrôle → envoi.") }; OutlinedButton(onBack) { Text("Retour") } }
        // The banner appears only while photos are pending.
        if (photoPaths.value.isNotEmpty()) Card { Row(Modifier.padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) { Text("${photoPaths.value.size} photo(s) à traiter", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium); TextButton(onClick = { photoDialog.value = true }, enabled = !busy.value) { Text("Voir") } } }
        message.value?.let { Text(it) }; error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (page != null) {
            // file and rows come from this composition's page, so the button lambdas below act on
            // that snapshot.
            val file = page.source; val rows = page.rows; val count = rows.size
            // "Relire" runs recognition again on the same photo, and its rows replace the current
            // ones.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text(page.displayName, Modifier.weight(1f)); TextButton(onClick = { openSourceImage(page, file) }) { Text("Image source") }; TextButton(onClick = { scanLocal(page, file) }, enabled = !busy.value) { Text("Relire") } }
            page.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Every row is passed through CoordinateScanRows.validate. The count in the message is
            // the number of rows passed through, not the number that changed.
            OutlinedButton(onClick = { updateRows(page, rows.map { CoordinateScanRows.validate(it) }); message.value = "$count ligne(s) validée(s) après vérification." }, enabled = !busy.value) { Text("Valider les lignes") }
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                itemsIndexed(rows) { i, row -> Text(row.label, Modifier.fillMaxWidth().clickable { selectedRow.intValue = i }, fontWeight = if (i == selectedRow.intValue) FontWeight.Bold else null) }
                // The new row gets its label from CoordinateScanRows.nextLabel over the current
                // rows. Selection goes back to row 0, not to the added row.
                item { OutlinedButton(onClick = { updateRows(page, rows + ScanRow(CoordinateScanRows.nextLabel(rows))); selectedRow.intValue = 0 }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) { Text("Ajouter une ligne") } }
            }
        }
        // Both actions are disabled while busy, so a second save or send cannot start before the
        // first ends.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) { Button(onClick = { saveDrawing() }, enabled = !busy.value) { Text("Enregistrer le dessin") }; OutlinedButton(onClick = { submitRows() }, enabled = !busy.value) { Text("Envoyer") } }
    }
}
