/*
 * Lets the user turn photos of coordinate sheets into editable point tables, check them and then
 * import them into a drawing, save them as CSV or export them. Each photo becomes one
 * CoordinateScanPage in a single list state, and the page shown is chosen by id. Gallery picks go
 * straight to readImages. Camera shots first collect in pendingPaths until the user processes
 * them, and readImages calls CoordinateScanProcessor.readPage for each image. The busy flag greys
 * out most actions while a read, import, save or export runs. The top-level helpers edit the same
 * page list through its MutableState, so code outside the composable changes the same pages.
 */
package ci.mdt.mobile.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.geo.GeoMath
import ci.mdt.mobile.model.ScanRow
import ci.mdt.mobile.scan.CoordinateScanBatch
import ci.mdt.mobile.scan.CoordinateScanPage
import ci.mdt.mobile.scan.CoordinateScanRows
import ci.mdt.mobile.scan.ImageOps
import ci.mdt.mobile.scan.createScannedDrawing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

@Composable
fun CoordinateScanScreen(vm: MdtViewModel, onBack: () -> Unit, onOpenWorkspace: (() -> Unit)? = null) {
    // The page list, busy flag, status text and focused row are kept as state objects, not only as
    // delegated vars, because ScanRowItem, readPage and the DXF export receive and change them
    // directly.
    val context = LocalContext.current; val scope = rememberCoroutineScope()
    val pagesState = remember { mutableStateOf(listOf(CoordinateScanPage())) }
    var pages by pagesState
    // Starts on the single blank page. The lookup on the next line falls back to the first page
    // when the id no longer matches any page, for example after a delete or a reread.
    var selectedId by remember { mutableStateOf(pages.first().id) }
    val page = pages.firstOrNull { it.id == selectedId } ?: pages.first()
    val rows = page.rows; val sourcePath = page.sourcePath; val imageFile = sourcePath?.let(::File); val error = page.error
    val expectedCountText = page.expectedCountText; val detectedPointCount = page.detectedPointCount
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // These values are rememberSaveable, so the camera target path and the unprocessed shots
    // survive the activity being recreated while the camera app is in front.
    var cameraPath by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingPaths by rememberSaveable { mutableStateOf(ArrayList<String>()) }
    var showMultiDialog by rememberSaveable { mutableStateOf(false) }
    val statusState = remember { mutableStateOf("Sélectionnez une image ou saisissez directement les coordonnées X/Y.") }
    var status by statusState
    var showUseDialog by remember { mutableStateOf(false) }
    var drawingName by remember { mutableStateOf("") }
    var usePoints by remember { mutableStateOf<List<ScanRow>>(emptyList()) }
    var useArea by remember { mutableStateOf(0.0) }
    var showImageSource by remember { mutableStateOf(false) }
    var showDetails by remember { mutableStateOf(false) }
    // Row filter index: 0 shows every row, 1 shows rows that CoordinateScanRows.pending accepts,
    // and 2 shows rows that are not complete. It matches the chip order "Tous", "À vérifier",
    // "Incomplets".
    var rowFilter by remember { mutableIntStateOf(0) }
    // The value -1 means that no row has focus. Every page switch, reread or filter reset puts it
    // back to -1.
    val focusedRowState = remember { mutableIntStateOf(-1) }
    var focusedRow by focusedRowState

    // Matches pages by id only and hands the transform the page as it is now in the list, so a
    // stale target copy is only used to find the page.
    fun editPage(target: CoordinateScanPage, transform: (CoordinateScanPage) -> CoordinateScanPage) {
        pages = pages.map { if (it.id == target.id) transform(it) else it }
    }
    // Replacing the rows also clears the page error, so an old import or save failure disappears
    // as soon as the user edits.
    fun updateRows(target: CoordinateScanPage, next: List<ScanRow>) { editPage(target) { it.copy(rows = next, error = null) } }

    // Reads each photo into its own page; replaceId swaps an existing page instead of appending.
    fun readImages(inputs: List<Pair<String, suspend () -> File>>, replaceId: String? = null) {
        // An empty input list does nothing and leaves busy unchanged.
        if (inputs.isEmpty()) return
        busy = true
        status = "Lecture des photos…"
        scope.launch {
            try {
                // Pages are read one after another in the order of the inputs. The list is only
                // assigned after every read finishes, so one failing photo throws away the whole
                // batch and leaves the pages as they were.
                val read = inputs.mapIndexed { index, (title, source) -> CoordinateScanProcessor.readPage(title, loadImageFile(source), index, inputs, statusState) }
                pages = if (replaceId != null) {
                    // flatMap puts the newly read pages in the exact place of the replaced one. A
                    // reread of one photo therefore keeps its position among the chips.
                    pages.flatMap { if (it.id == replaceId) read else listOf(it) }
                } else {
                    // Drops placeholder pages that have neither an image nor a filled row, such as
                    // the initial page with its blank rows, before appending the new ones.
                    pages.filter { it.sourcePath != null || it.rows.any(CoordinateScanRows::active) } + read
                }
                // Selects the first newly read page. Since inputs is not empty, read is not empty
                // either, and the fallback only keeps the current selection in theory.
                selectedId = read.firstOrNull()?.id ?: selectedId
                focusedRow = -1
                rowFilter = 0
                status = "Lecture terminée."
            } catch (e: Exception) {
                // The exception message is shown both in the status text and in a long toast. The
                // finally block then lowers busy in every case.
                status = e.message ?: "Lecture impossible."
                Toast.makeText(context, status, Toast.LENGTH_LONG).show()
            } finally {
                busy = false
            }
        }
    }

    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) {
            // Duplicate URIs are dropped. Titles continue after the pages that already have an
            // image: with 2 such pages, picking 3 photos gives "Photo 3", "Photo 4" and "Photo 5".
            val inputs = uris.distinct().mapIndexed { index, uri ->
                "Photo ${pages.count { it.sourcePath != null } + index + 1}" to suspend {
                    // The copy of the picked image is deferred into a suspend lambda, so it runs
                    // inside readImages' coroutine on the IO dispatcher and not on the main
                    // thread.
                    CoordinateScanProcessor.prepareSourceUri(context, uri)
                }
            }
            readImages(inputs)
        }
    }

    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val path = cameraPath
        // The path is cleared before the result is checked, so a cancelled or failed capture never
        // leaves a stale target behind for the next launch.
        cameraPath = null
        if (saved && path != null) {
            // A new ArrayList is assigned instead of changing the old one, so the state sees a new
            // value and the pending card and dialog recompose.
            pendingPaths = ArrayList(pendingPaths + path)
            showMultiDialog = true
            status = "Photo enregistrée."
        } else {
            Toast.makeText(context, "Capture annulée.", Toast.LENGTH_SHORT).show()
        }
    }

    fun launchCamera() {
        // No capture starts while busy. Otherwise a new shot could be queued while pages are still
        // being rewritten.
        if (busy) return
        val output = CoordinateScanProcessor.createCameraOutput(context)
        // The absolute path is kept so the result callback can find the file, while the camera app
        // only receives the content URI.
        cameraPath = output.file.absolutePath
        status = "Prenez la fiche en photo."
        cameraLauncher.launch(output.uri)
    }

    // The dialog needs both the flag and at least one pending photo, so clearing pendingPaths is
    // enough to hide it.
    if (showMultiDialog && pendingPaths.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { showMultiDialog = false },
            icon = { Icon(Icons.Default.CheckCircle, contentDescription = null) },
            title = { Text(if (pendingPaths.size == 1) "Photo enregistrée" else "${pendingPaths.size} photos enregistrées") },
            text = {
                Text("Traitez ${if (pendingPaths.size == 1) "cette photo" else "ces photos ensemble"} ou prenez une nouvelle photo. Chaque photo gardera sa fiche de coordonnées et son contour indépendant dans le même dessin.")
            },
            confirmButton = {
                Button(onClick = {
                    showMultiDialog = false
                    val paths = pendingPaths
                    pendingPaths = ArrayList()
                    readImages(paths.mapIndexed { index, path ->
                        "Photo ${pages.count { it.sourcePath != null } + index + 1}" to suspend { File(path) }
                    })
                }) {
                    Text("Processer")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = {
                    showMultiDialog = false
                    launchCamera()
                }) {
                    Text("Prendre une autre photo")
                }
            },
        )
    }

    // Each choice closes the dialog itself before launching the picker or the camera, because
    // ImageSourceChoiceDialog only forwards the clicks.
    ImageSourceChoiceDialog(showImageSource, title = "Scanner des coordonnées", onDismiss = { showImageSource = false }, onGallery = { showImageSource = false; galleryLauncher.launch(arrayOf("image/*")) }, onCamera = { showImageSource = false; launchCamera() })

    if (showUseDialog) {
        AlertDialog(
            onDismissRequest = { showUseDialog = false },
            icon = { Icon(Icons.Default.CheckCircle, contentDescription = null) },
            title = { Text("Utiliser dans le dessin") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Shows the point count and the summed area with two decimals, for example
                    // 1234.567 becomes "1234.57".
                    Text("${usePoints.size} points · surface ${"%.2f".format(useArea)} m²")
                    OutlinedTextField(value = drawingName, onValueChange = { drawingName = it }, label = { Text("Nom du dessin") }, singleLine = true)
                }
            },
            confirmButton = {
                Button(onClick = {
                    showUseDialog = false
                    busy = true
                    scope.launch {
                        try {
                            // On success the optional onOpenWorkspace callback moves on to the
                            // drawing. On failure the message is stored on the page that was
                            // selected when the button was drawn.
                            vm.importCoordinateScan(context, drawingName, pages, usePoints)
                            onOpenWorkspace?.invoke()
                        } catch (e: Exception) {
                            status = e.message ?: "Import impossible."
                            editPage(page) { it.copy(error = status) }
                        } finally {
                            busy = false
                        }
                    }
                }) { Text("Importer") }
            },
            dismissButton = {
                TextButton(onClick = { showUseDialog = false }) { Text("Annuler") }
            },
        )
    }

    // A row counts as needing review only when it is complete, flagged needsReview and not yet
    // confirmed by the user.
    val complete = rows.count { CoordinateScanRows.complete(it) }
    val needsReview = rows.count { CoordinateScanRows.complete(it) && it.needsReview && !it.userConfirmed }
    val incomplete = rows.count { CoordinateScanRows.active(it) && !CoordinateScanRows.complete(it) }
    val expectedCount = expectedCountText.toIntOrNull()
    // A blank or zero expected count never raises a mismatch. For example, "12" expected with 10
    // complete rows gives a mismatch, while "" or "0" never does.
    val countMismatch = expectedCount != null && expectedCount > 0 && complete != expectedCount
    // Indices into the full row list are kept, not the rows themselves, so edits made in a
    // filtered view still land on the right row.
    val visibleIndices = rows.indices.filter {
        when (rowFilter) {
            1 -> CoordinateScanRows.pending(rows[it])
            2 -> !CoordinateScanRows.complete(rows[it])
            else -> true
        }
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        MdtHeader("Scan coordonnées", "Lire · Vérifier · Utiliser", onBack)
        if (pendingPaths.isNotEmpty()) {
            Card(Modifier.fillMaxWidth().padding(14.dp, 4.dp)) {
                Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("${pendingPaths.size} photo(s) en attente", style = MaterialTheme.typography.labelLarge)
                    Button(onClick = { showMultiDialog = true }, enabled = !busy) { Text("Traiter") }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(12.dp, 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = { showImageSource = true }, enabled = !busy, modifier = Modifier.weight(1f)) { Text("Ajouter") }
            // The rotate button only appears when the source path still points to an existing
            // file.
            val openableSourceFile = imageFile?.takeIf { it.isFile }
            if (openableSourceFile != null) {
                OutlinedIconButton(onClick = {
                    scope.launch {
                        val rotated = CoordinateScanProcessor.rotate(context, openableSourceFile)
                        // Only sourcePath moves to the rotated copy. The rows already read stay as
                        // they are until the user rereads.
                        editPage(page) { it.copy(sourcePath = rotated.absolutePath) }
                    }
                }) { Icon(Icons.Default.RotateRight, "Pivoter la photo") }
            }
            // Swaps X and Y on every row and sends them back to review.
            OutlinedIconButton(onClick = {
                val swappedRows = rows.map { it.copy(x = it.y, y = it.x, confidence = 0, needsReview = true, userConfirmed = false) }
                updateRows(page, swappedRows)
            }, enabled = !busy) { Icon(Icons.Default.SwapHoriz, "Inverser X/Y") }
            IconButton(onClick = { showDetails = !showDetails }) { Icon(if (showDetails) Icons.Default.ExpandLess else Icons.Default.ExpandMore, "Détails et nombre attendu") }
        }
        if (pages.size > 1) {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                pages.forEachIndexed { index, scanPage ->
                    val pageMessage = CoordinateScanBatch.blockingMessage(listOf(scanPage))
                    FilterChip(selected = scanPage.id == page.id, enabled = !busy, onClick = {
                        selectedId = scanPage.id; focusedRow = -1; rowFilter = 0
                    }, label = {
                        Text("${index + 1}. ${scanPage.title} · ${if (pageMessage == null) "Prêt" else "À vérifier"}")
                    })
                }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                val currentIndex = pages.indexOfFirst { it.id == page.id } + 1
                Text("Photo $currentIndex/${pages.size} · corrections propres à cette photo", style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
                // This row is only shown when there are at least two pages, so the remaining list
                // always has a first page to select.
                TextButton(onClick = {
                    val remaining = pages.filterNot { it.id == page.id }
                    pages = remaining
                    selectedId = remaining.first().id
                    focusedRow = -1
                    rowFilter = 0
                }, enabled = !busy) { Text("Supprimer") }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("$complete complets · $incomplete incomplets", style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
            if (needsReview > 0) {
                TextButton(onClick = {
                    updateRows(page, rows.map { row -> if (CoordinateScanRows.complete(row) && row.needsReview && !row.userConfirmed) row.copy(userConfirmed = true, needsReview = false) else row })
                    status = "$needsReview points validés."
                }, enabled = !busy, contentPadding = PaddingValues(horizontal = 6.dp)) { Text("Valider $needsReview") }
            }
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("Tous", "À vérifier", "Incomplets").forEachIndexed { index, label ->
                FilterChip(selected = rowFilter == index, onClick = { rowFilter = index }, label = { Text(label) })
            }
        }
        if (showDetails) {
            Column(Modifier.padding(14.dp, 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(page.message, style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = expectedCountText,
                        onValueChange = { value -> editPage(page) { it.copy(expectedCountText = value.filter(Char::isDigit).take(4)) } },
                        modifier = Modifier.weight(1f),
                        label = { Text("Nombre attendu de points") },
                        placeholder = { Text("ex. 12") },
                        singleLine = true,
                        enabled = !busy,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    if (imageFile != null) {
                        // Rereads the page's own image under its current title and swaps the page
                        // in place through replaceId.
                        TextButton(onClick = { readImages(listOf(page.title to suspend { imageFile }), page.id) }, enabled = !busy) { Text("Relire") }
                    }
                }
                Text("$detectedPointCount points repérés. Ajustez le nombre attendu si la fiche est incomplète. Les groupes 404 323 762 deviennent 404323.762 lorsque le format à trois décimales est confirmé dans le tableau.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
        // The status text is only shown while busy. At other times the only visible message is the
        // warning line below.
        if (busy) Text(status, Modifier.padding(horizontal = 14.dp), style = MaterialTheme.typography.labelSmall)
        // A page error takes precedence over the count mismatch warning.
        val warning = error ?: if (countMismatch) "$complete points complets / $expectedCount attendus · détails ⌄" else null
        warning?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 14.dp), style = MaterialTheme.typography.labelSmall) }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 3.dp))
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The key is the index in the full row list, so a row keeps its identity when the
            // filter changes what is listed around it.
            itemsIndexed(visibleIndices, key = { _, rowIndex -> rowIndex }) { index, _ ->
                ScanRowItem(index, visibleIndices, rows, busyState, pagesState, page, focusedRowState)
            }
            if (visibleIndices.isEmpty()) {
                item { Text("Aucun point lu. Sélectionnez une autre image ou vérifiez le document manuellement.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            item {
                // A blank ScanRow is appended and the filter is reset to "Tous", so the new row is
                // listed.
                TextButton(onClick = { updateRows(page, rows + ScanRow()); rowFilter = 0 }, enabled = !busy) { Text("Ajouter un point") }
            }
        }
        Column(Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(14.dp, 8.dp, 14.dp, 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The order of checks matters: unprocessed camera shots open their dialog first, then
            // any blocking page message stops the import, and only then is the confirm dialog
            // prepared.
            Button(onClick = {
                val blocking = CoordinateScanBatch.blockingMessage(pages)
                when {
                    pendingPaths.isNotEmpty() -> showMultiDialog = true
                    blocking != null -> Toast.makeText(context, blocking, Toast.LENGTH_LONG).show()
                    else -> {
                        // Only complete rows of all pages are offered for the import.
                        usePoints = pages.flatMap { scanPage -> scanPage.rows.filter { CoordinateScanRows.complete(it) } }
                        // The area is computed page by page and then summed, so each contour stays
                        // separate: pages of 100 m² and 50 m² give 150 m².
                        useArea = pages.sumOf { CoordinateScanBatch.area(CoordinateScanBatch.points(it)) }
                        // A blank name defaults to the first page's title, while a name the user
                        // already typed is kept.
                        if (drawingName.isBlank()) drawingName = pages.first().title
                        showUseDialog = true
                    }
                }
            }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(if (pages.size == 1) "Utiliser dans le dessin" else "Regrouper ${pages.size} contours dans un dessin")
            }
            OutlinedButton(onClick = {
                if (pendingPaths.isNotEmpty()) {
                    showMultiDialog = true
                } else {
                    busy = true
                    scope.launch {
                        try {
                            vm.saveCoordinateScan(context, pages)
                            status = "Fiche enregistrée."
                        } catch (e: Exception) {
                            status = e.message ?: "Enregistrement impossible."
                            editPage(page) { it.copy(error = status) }
                        } finally {
                            busy = false
                        }
                    }
                }
            }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Enregistrer la fiche") }
            // One DXF in the project folder with every page's contour, without opening a drawing.
            OutlinedButton(onClick = {
                if (pendingPaths.isNotEmpty()) {
                    showMultiDialog = true
                } else {
                    busy = true
                    // Busy is raised here, but no finally block resets it. busyState, statusState
                    // and pagesState are handed to the export, which gets the project's UTM hint.
                    scope.launch { exportIndependentContours(vm, pages, statusState, projectUtmHint(vm), pagesState, page, busyState) }
                }
            }, enabled = !busy, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsCoordinateScanScreen.exportDxfLabel)
        }
    }
}

/**
 * Helpers that edit the page list through its MutableState, so code outside the composable can
 * read and write the same pages as the screen.
 */
private fun readPages(state: MutableState<List<CoordinateScanPage>>): List<CoordinateScanPage> = state.value
private fun writePages(state: MutableState<List<CoordinateScanPage>>, pages: List<CoordinateScanPage>) { state.value = pages }
private fun editPage(
    state: MutableState<List<CoordinateScanPage>>,
    page: CoordinateScanPage,
    transform: (CoordinateScanPage) -> CoordinateScanPage,
) = writePages(state, readPages(state).map { current -> if (current.id == page.id) transform(current) else current })
/**
 * Like the local version, replacing the rows also clears the page error.
 */
internal fun updateRows(state: MutableState<List<CoordinateScanPage>>, page: CoordinateScanPage, rows: List<ScanRow>) {
    editPage(state, page) { it.copy(rows = rows, error = null) }
}
internal fun setError(state: MutableState<List<CoordinateScanPage>>, page: CoordinateScanPage, message: String?) {
    editPage(state, page) { it.copy(error = message) }
}
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Edits are ignored while the flag is true. Otherwise the row at index i is replaced in the given
 * list and written back as the page's rows, so the list must be that page's current rows.
 */
internal fun updateRow(
    list: List<ScanRow>,
    flag: MutableState<Boolean>,
    pages: MutableState<List<CoordinateScanPage>>,
    page: CoordinateScanPage,
    i: Int,
    row: ScanRow,
) { if (!readFlag(flag)) updateRows(pages, page, CoordinateScanRows.edit(list, i, row)) }

/**
 * Finds a UTM zone and hemisphere for the project in a fixed order: the selected lot, then the
 * identification, then each borne in turn. Only zones 1 to 60 count, and the result is null when
 * nothing qualifies.
 */
private fun projectUtmHint(model: MdtViewModel): Pair<Int, Boolean>? {
    val state = model.current.value
    state?.selectedLot?.takeIf { it.utmZone in 1..60 }?.let { return it.utmZone to it.northern }
    state?.identification?.takeIf { it.utmZone in 1..60 }?.let { return it.utmZone to it.northern }
    // For each borne, a latitude/longitude pair is tried before its stored zone, and the first
    // borne that gives a zone wins. For example, a lot with zone 0 is skipped and an
    // identification with zone 30 north gives (30, true).
    state?.bornes.orEmpty().forEach { borne ->
        val latitude = borne.latitude
        val longitude = borne.longitude
        if (latitude != null && longitude != null) {
            GeoMath.latLonToUtmOrNull(latitude, longitude)?.let { return it.zone to it.northern }
        }
        if (borne.utmZone in 1..60) return borne.utmZone to borne.northern
    }
    return null
}

/** Sources of the scan (copied image or camera file), the reading of one page and its rotation. */
internal object CoordinateScanProcessor {
    /**
     * Pairs the file path kept by the screen with the content URI handed to the camera app.
     */
    class CameraOutput(val file: File, val uri: Uri)

    /**
     * The copy runs on the IO dispatcher, so the gallery callback can call it from the main thread
     * through its suspend lambda.
     */
    suspend fun prepareSourceUri(context: Context, uri: Uri): File = withContext(Dispatchers.IO) { materializeCoordinateImage(context, uri) }

    fun createCameraOutput(context: Context): CameraOutput {
        // mkdirs comes first because createTempFile throws when the target directory does not
        // exist.
        val directory = File(context.filesDir, "Scan_sources/coordonnees").apply { mkdirs() }
        // createTempFile gives each shot a unique name with this prefix and a .jpg suffix, so
        // earlier shots are never overwritten.
        val file = File.createTempFile("COORD_CAMERA_", ".jpg", directory)
        // This authority must match the one declared for the FileProvider, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        return CameraOutput(file, uri)
    }

    suspend fun readPage(
        title: String,
        source: File,
        index: Int,
        inputs: List<Pair<String, suspend () -> File>>,
        status: MutableState<String>,
    ): CoordinateScanPage {
        // Recognition runs on the IO dispatcher and receives the page index, the whole input list
        // and the shared status state.
        val table = withContext(Dispatchers.IO) { recognizeImage(source, index, inputs, status) }
        // When no rows are read, three blank rows labelled B01, B02 and B03 are offered for manual
        // entry.
        val normalizedRows = if (table.rows.isEmpty()) List(3) { ScanRow(label = "B%02d".format(it + 1), resultCompatible = true) } else table.rows
        // A count of zero leaves the expected count blank, so the screen shows no count mismatch
        // for an unreadable sheet.
        val pointText = if (table.detectedPointCount > 0) "${table.detectedPointCount}" else ""
        val statusText = if (table.detectedPointCount == 0) "Aucun tableau lisible. La saisie manuelle reste disponible." else "${table.tableCount} tableau(x) · ${table.reliableRows} ligne(s) validée(s) automatiquement, ${table.reviewRows} à vérifier."
        return CoordinateScanPage(title = title, sourcePath = source.absolutePath, rows = normalizedRows, expectedCountText = pointText, detectedPointCount = table.detectedPointCount, message = statusText)
    }

    // The turned copy is written beside the sources; the original stays as it was.
    suspend fun rotate(context: Context, file: File): File =
        withContext(Dispatchers.IO) { ImageOps.rotate(file, File(context.filesDir, "Scan_sources/coordonnees"), 90f) }
}

/**
 * Renders nothing when show is false. The buttons only forward their clicks, so each caller must
 * hide the dialog itself.
 */
@Composable
internal fun ImageSourceChoiceDialog(show: Boolean, title: String, onDismiss: () -> Unit, onGallery: () -> Unit, onCamera: () -> Unit) {
    if (!show) return
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        confirmButton = { TextButton(onClick = onGallery) { Text("Galerie · plusieurs images") } },
        dismissButton = { TextButton(onClick = onCamera) { Text("Prendre une photo") } },
    )
}

/**
 * Puts every page's contour in one new drawing, then opens it. Pages must pass
 * CoordinateScanBatch.blockingMessage, or geometry throws with that message.
 */
internal suspend fun MdtViewModel.importCoordinateScan(context: Context, name: String, pages: List<CoordinateScanPage>, points: List<ScanRow>) {
    // The contours are built with the project's UTM hint from projectUtmHint before the drawing is
    // created.
    val geometry = CoordinateScanBatch.geometry(pages, projectUtmHint(this))
    createScannedDrawing(name, geometry.bornes, geometry.sketch)
}

/**
 * Writes every page, incomplete rows included, as one CSV sheet (Fiche;Point;X;Y, values as typed)
 * into the project folder MDT/<id>/Coordonnees_scanner, next to the contour exports.
 */
internal suspend fun MdtViewModel.saveCoordinateScan(context: Context, pages: List<CoordinateScanPage>) {
    // Falls back to ensureProject when no project is open, so a sheet can be saved before any
    // project exists.
    val project = current.value ?: ensureProject()
    val dir = File(projectStore().projectDir(project.id), "Coordonnees_scanner").also { it.mkdirs() }
    // The millisecond timestamp in the name keeps each save as a separate file.
    val file = File(dir, "FICHE_COORD_${System.currentTimeMillis()}.csv")
    withContext(Dispatchers.IO) {
        file.bufferedWriter().use { writer ->
            writer.appendLine("Fiche;Point;X;Y")
            pages.forEach { page -> page.rows.forEach { row -> writer.appendLine("${page.title};${row.label};${row.x};${row.y}") } }
        }
    }
    announceSaved("Fiche de coordonnées enregistrée", file, dir)
}
