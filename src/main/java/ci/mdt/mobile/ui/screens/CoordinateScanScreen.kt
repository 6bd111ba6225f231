package ci.mdt.mobile.ui.screens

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
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.model.ScanRow
import ci.mdt.mobile.scan.CoordinateScanBatch
import ci.mdt.mobile.scan.CoordinateScanPage
import ci.mdt.mobile.scan.CoordinateScanRows
import kotlinx.coroutines.launch
import java.io.File

@Composable
fun CoordinateScanScreen(vm: MdtViewModel, onBack: () -> Unit, onDone: (() -> Unit)? = null) {
    val context = LocalContext.current; val scope = rememberCoroutineScope()
    // Starts with one empty page, so `pages` is never empty and the `first()` calls below cannot
    // throw. Deletion is offered only when more than one page exists, and a read always puts at
    // least one page back.
    var pages by remember { mutableStateOf(listOf(CoordinateScanPage())) }
    var selectedId by remember { mutableStateOf(pages.first().id) }
    // Falls back to the first page when the selected id no longer exists, for example right after
    // that page was removed.
    val page = pages.firstOrNull { it.id == selectedId } ?: pages.first()
    val rows = page.rows; val sourcePath = page.sourcePath; val imageFile = sourcePath?.let(::File); val error = page.error
    val expectedCountText = page.expectedCountText; val detectedPointCount = page.detectedPointCount
    var busy by remember { mutableStateOf(false) }
    // Saveable so the target file path survives the activity being recreated while the camera app
    // is open.
    var cameraPath by rememberSaveable { mutableStateOf<String?>(null) }
    // Kept as an `ArrayList` so `rememberSaveable` can store it. It is always replaced with a new
    // list, never changed in place, so the state change triggers recomposition.
    var pendingPaths by rememberSaveable { mutableStateOf(ArrayList<String>()) }
    var showMultiDialog by rememberSaveable { mutableStateOf(false) }
    var status by remember { mutableStateOf("Sélectionnez une image ou saisissez directement les coordonnées X/Y.") }
    var showUseDialog by remember { mutableStateOf(false) }
    var drawingName by remember { mutableStateOf("") }
    var usePoints by remember { mutableStateOf<List<ScanRow>>(emptyList()) }
    var useArea by remember { mutableStateOf(0.0) }
    var showImageSource by remember { mutableStateOf(false) }
    var showDetails by remember { mutableStateOf(false) }
    var rowFilter by remember { mutableIntStateOf(0) }
    var focusedRow by remember { mutableIntStateOf(-1) }

    // Matches pages by id rather than by reference. An edit on a stale `page` snapshot still lands
    // on the current version, and does nothing if that page is gone.
    fun editPage(target: CoordinateScanPage, transform: (CoordinateScanPage) -> CoordinateScanPage) {
        pages = pages.map { if (it.id == target.id) transform(it) else it }
    }
    fun updateRows(target: CoordinateScanPage, next: List<ScanRow>) { editPage(target) { it.copy(rows = next) } }

    // Reads each photo into its own page; replaceId swaps an existing page instead of appending.
    fun readImages(inputs: List<Pair<String, suspend () -> File>>, replaceId: String? = null) {
        if (inputs.isEmpty()) return
        busy = true
        status = "Lecture des photos…"
        scope.launch {
            try {
                // Sources are prepared and read one after another. One failure aborts the whole
                // batch, and no page from it is added.
                val read = inputs.map { (title, source) -> CoordinateScanProcessor.readPage(title, source()) }
                pages = if (replaceId != null) {
                    pages.flatMap { if (it.id == replaceId) read else listOf(it) }
                } else {
                    // Drops placeholder pages that have neither an image nor rows, such as the
                    // initial empty page, before appending the new ones.
                    pages.filter { it.sourcePath != null || it.rows.isNotEmpty() } + read
                }
                // Selects the first newly read page. Row focus and filter are reset because row
                // indices belong to the previous page.
                selectedId = read.firstOrNull()?.id ?: selectedId
                focusedRow = -1
                rowFilter = 0
                status = "Lecture terminée."
            } catch (e: Exception) {
                status = e.message ?: "Lecture impossible."
            } finally {
                busy = false
            }
        }
    }

    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) {
            // Duplicate URIs from one pick are read once. Titles continue after the existing photo
            // pages: with 2 such pages, picking 3 images gives "Photo 3" to "Photo 5".
            val inputs = uris.distinct().mapIndexed { index, uri ->
                "Photo ${pages.count { it.sourcePath != null } + index + 1}" to suspend {
                    CoordinateScanProcessor.prepareSourceUri(context, uri)
                }
            }
            readImages(inputs)
        }
    }

    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val path = cameraPath
        // Cleared before checking the result, so a later cancelled capture cannot reuse this path.
        cameraPath = null
        if (saved && path != null) {
            // Captured photos are queued rather than read at once, so several shots can be
            // processed together.
            pendingPaths = ArrayList(pendingPaths + path)
            showMultiDialog = true
            status = "Photo enregistrée."
        } else {
            Toast.makeText(context, "Capture annulée.", Toast.LENGTH_SHORT).show()
        }
    }

    fun launchCamera() {
        // Ignored while a read or import runs, so no second capture overwrites `cameraPath`.
        if (busy) return
        val output = CoordinateScanProcessor.createCameraOutput(context)
        cameraPath = output.file.absolutePath
        status = "Prenez la fiche en photo."
        cameraLauncher.launch(output.uri)
    }

    if (showMultiDialog && pendingPaths.isNotEmpty()) {
        // Confirm reads all queued photos as separate pages and empties the queue. Dismiss keeps
        // the queue and opens the camera for one more shot.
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

    ImageSourceChoiceDialog(showImageSource, title = "Scanner des coordonnées", onDismiss = { showImageSource = false }, onGallery = { showImageSource = false; galleryLauncher.launch(arrayOf("image/*")) }, onCamera = { showImageSource = false; launchCamera() })

    if (showUseDialog) {
        AlertDialog(
            onDismissRequest = { showUseDialog = false },
            icon = { Icon(Icons.Default.CheckCircle, contentDescription = null) },
            title = { Text("Utiliser dans le dessin") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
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
                            // `usePoints` is the snapshot taken when the dialog opened. All pages
                            // are passed along with it.
                            vm.importCoordinateScan(context, drawingName, pages, usePoints)
                            onDone?.invoke()
                        } catch (e: Exception) {
                            status = e.message ?: "Import impossible."
                            // The failure is recorded on the page that was selected when the
                            // button was pressed.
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

    val complete = rows.count { CoordinateScanRows.complete(it) }
    // Counts complete rows still flagged for review and not yet confirmed by the user. These are
    // the rows the "Valider" button clears.
    val needsReview = rows.count { CoordinateScanRows.complete(it) && it.needsReview && !it.userConfirmed }
    val incomplete = rows.count { CoordinateScanRows.active(it) && !CoordinateScanRows.complete(it) }
    val expectedCount = expectedCountText.toIntOrNull()
    // An empty or zero expected count disables the check. For example, an expected 12 with 10
    // complete rows shows "10 points complets / 12 attendus".
    val countMismatch = expectedCount != null && expectedCount > 0 && complete != expectedCount
    // Holds indices into `rows`, not into the filtered list, so an edit made under any filter
    // writes back to the right row. Filter 2 also shows inactive rows.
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
            // The rotate button appears only when the source file still exists on disk.
            val openableSourceFile = imageFile?.takeIf { it.isFile }
            if (openableSourceFile != null) {
                OutlinedIconButton(onClick = {
                    scope.launch {
                        val rotated = CoordinateScanProcessor.rotate(context, openableSourceFile)
                        // Only the image path changes. The rows keep what was read before rotation
                        // until the page is read again.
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
                // One-based for display, for example "Photo 2/3".
                val currentIndex = pages.indexOfFirst { it.id == page.id } + 1
                Text("Photo $currentIndex/${pages.size} · corrections propres à cette photo", style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
                // Shown only when at least two pages exist, so `remaining.first()` always has an
                // element.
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
                // Confirms only the rows counted in `needsReview`. Incomplete rows stay as they
                // are.
                TextButton(onClick = {
                    updateRows(page, rows.map { row -> if (CoordinateScanRows.complete(row) && row.needsReview && !row.userConfirmed) row.copy(userConfirmed = true, needsReview = false) else row })
                    status = "$needsReview points validés."
                }, enabled = !busy, contentPadding = PaddingValues(horizontal = 6.dp)) { Text("Valider $needsReview") }
            }
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The list position is the `rowFilter` value: 0 all, 1 pending, 2 not complete.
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
                        // Reads this page's image again and replaces the page in place, discarding
                        // its edits.
                        TextButton(onClick = { readImages(listOf(page.title to suspend { imageFile }), page.id) }, enabled = !busy) { Text("Relire") }
                    }
                }
                Text("$detectedPointCount points repérés. Ajustez le nombre attendu si la fiche est incomplète. Les groupes 404 323 762 deviennent 404323.762 lorsque le format à trois décimales est confirmé dans le tableau.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
        if (busy) Text(status, Modifier.padding(horizontal = 14.dp), style = MaterialTheme.typography.labelSmall)
        // A stored page error takes precedence over the count warning.
        val warning = error ?: if (countMismatch) "$complete points complets / $expectedCount attendus · détails ⌄" else null
        warning?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 14.dp), style = MaterialTheme.typography.labelSmall) }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 3.dp))
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keyed by the row index in `rows`. New rows are only appended, so existing keys stay
            // stable when filters change.
            itemsIndexed(visibleIndices, key = { _, rowIndex -> rowIndex }) { _, rowIndex ->
                PointEditorRow(
                    row = rows[rowIndex],
                    enabled = !busy,
                    expanded = focusedRow == rowIndex,
                    onExpand = { focusedRow = if (focusedRow == rowIndex) -1 else rowIndex },
                ) { updated -> updateRows(page, rows.mapIndexed { i, row -> if (i == rowIndex) updated else row }) }
            }
            if (visibleIndices.isEmpty()) {
                item { Text("Aucun point lu. Sélectionnez une autre image ou vérifiez le document manuellement.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            item {
                // Resets the filter to "Tous" so the new empty row is visible whichever filter was
                // active.
                TextButton(onClick = { updateRows(page, rows + ScanRow()); rowFilter = 0 }, enabled = !busy) { Text("Ajouter un point") }
            }
        }
        Column(Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(14.dp, 8.dp, 14.dp, 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = {
                val blocking = CoordinateScanBatch.blockingMessage(pages)
                when {
                    // Queued photos must be processed before anything is imported. Saving follows
                    // the same rule below.
                    pendingPaths.isNotEmpty() -> showMultiDialog = true
                    blocking != null -> Toast.makeText(context, blocking, Toast.LENGTH_LONG).show()
                    else -> {
                        // Collects complete rows from every page, in page order. Incomplete rows
                        // are left out of the import.
                        usePoints = pages.flatMap { scanPage -> scanPage.rows.filter { CoordinateScanRows.complete(it) } }
                        useArea = CoordinateScanBatch.area(pages)
                        // Defaults the name to the first page's title only when the user has not
                        // typed one.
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
                            // Saves every page, including rows that are not yet complete.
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
        }
    }
}
