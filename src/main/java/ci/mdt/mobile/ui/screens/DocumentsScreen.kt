/*
 * Shows the files stored for the currently open project, or for a chosen folder inside it, and
 * lets the user preview, convert, share, rename or delete each one. DocumentsScreen reads the
 * project and folder path from the view model and keeps the folder only if it lies inside the
 * project directory. It then lists files on the IO dispatcher through produceState, keyed on the
 * displayed directory and a refresh counter. Each action that changes the files on disk increments
 * that counter so the list is read again. Rename and delete each open a dialog while their
 * nullable file state is set, and iconFor and size format each row.
 */
package ci.mdt.mobile.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Architecture
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ci.mdt.mobile.MdtViewModel
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Composable lambdas kept as top-level values, so the same lambda instance is handed to a slot on
 * every recomposition; each receiver type matches its slot: RowScope for button content,
 * ColumnScope for Card content and LazyItemScope for a lazy item.
 */
internal val tousLabel: @Composable RowScope.() -> Unit = { Text("Tous") }
internal val refreshIcon: @Composable () -> Unit = { Icon(Icons.Default.Refresh, "Actualiser") }
internal val folderIcon: @Composable () -> Unit = { Icon(Icons.Default.Folder, null) }
internal val emptyDocumentsText: @Composable ColumnScope.() -> Unit = { Text("Aucun document produit dans ce dossier.", Modifier.padding(18.dp)) }
/**
 * Nests emptyDocumentsText inside a Card, whose content lambda supplies the ColumnScope receiver
 * that emptyDocumentsText needs.
 */
internal val emptyDocumentsCard: @Composable LazyItemScope.() -> Unit = { Card { emptyDocumentsText() } }
internal val openIcon: @Composable () -> Unit = { Icon(Icons.Default.OpenInNew, "Ouvrir") }
internal val previewIcon: @Composable () -> Unit = { Icon(Icons.Default.Visibility, "Aperçu MDT") }
internal val convertIcon: @Composable () -> Unit = { Icon(Icons.Default.Public, "Convertir DXF en KML") }
internal val exportPdfIcon: @Composable () -> Unit = { Icon(Icons.Default.PictureAsPdf, "Exporter en PDF") }
internal val renameIcon: @Composable () -> Unit = { Icon(Icons.Default.Edit, "Renommer") }
internal val shareIcon: @Composable () -> Unit = { Icon(Icons.Default.Share, "Partager") }
/**
 * The error tint is read from the theme each time the lambda composes, so it follows the active
 * color scheme.
 */
internal val deleteIcon: @Composable () -> Unit = { Icon(Icons.Default.DeleteOutline, "Supprimer", tint = MaterialTheme.colorScheme.error) }
internal val confirmDeleteText: @Composable () -> Unit = { Text("Supprimer ce document ?") }
internal val deleteLabel: @Composable RowScope.() -> Unit = { Text("Supprimer", color = MaterialTheme.colorScheme.error) }
internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Annuler") }

/**
 * DocumentsScreen — liste des fichiers produits pour le dossier courant,
 * avec aperçu CAO/PDF, renommage et suppression.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocumentsScreen(
    vm: MdtViewModel,
    padding: PaddingValues,
    onPreviewCad: (File) -> Unit,
    onPreviewPdf: (File) -> Unit
) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the screen leaves composition; the
    // DXF conversion actions receive it.
    val scope = rememberCoroutineScope()
    val project by vm.current.collectAsState()
    val documentsFolderPath by vm.documentsFolderPath.collectAsState()
    // The raw state holder is kept as well as the delegate below, so it can be passed to the
    // conversion actions and they can trigger a relist; both names read and write the same value.
    val tick = remember { mutableIntStateOf(0) }
    var refreshTick by tick
    // A non-null value opens the rename dialog further down, and setting it back to null closes
    // it.
    var fileToRename by remember { mutableStateOf<File?>(null) }
    var fileToDelete by remember { mutableStateOf<File?>(null) }
    // As with tick, the holder itself goes to the conversion actions, while statusMessage is the
    // local view of the same state.
    val conversionText = remember { mutableStateOf<String?>(null) }
    var statusMessage by conversionText

    // Recomputed only when the project id changes, and null when no project is open.
    val baseDir = remember(project?.id) { project?.let { vm.projectStore().projectDir(it.id) } }
    // Only keep the chosen documents folder if it exists inside the project directory.
    val selectedFolder = remember(documentsFolderPath, baseDir) {
        // Example: with baseDir /data/p1, /data/p1/plans is kept, but /data/p10 is rejected
        // because it does not start with "/data/p1/"; appending File.separator stops a sibling
        // whose name merely shares the prefix from passing.
        documentsFolderPath
            ?.let(::File)
            ?.takeIf { folder ->
                baseDir != null && folder.exists() && runCatching {
                    // canonicalPath resolves ".." segments and symbolic links before the
                    // comparison, and because it can throw an IOException, runCatching turns any
                    // failure into false, so the folder is dropped.
                    folder.canonicalPath.let {
                        it == baseDir.canonicalPath ||
                            it.startsWith(baseDir.canonicalPath + File.separator)
                    }
                }.getOrDefault(false)
            }
    }
    // Falls back to the project directory whenever no valid folder is selected.
    val displayedDir = selectedFolder ?: baseDir
    // The producer restarts whenever the directory path or refreshTick changes; until the first
    // listing finishes, the value stays an empty list, so the empty card can show briefly.
    val documents by produceState(emptyList<File>(), displayedDir?.absolutePath, refreshTick) {
        value = withContext(Dispatchers.IO) { listDocumentFiles(displayedDir) }
    }

    Column(Modifier.fillMaxSize().padding(padding)) {
        MdtHeader(
            title = "Documents produits",
            subtitle = selectedFolder?.name ?: project?.name ?: "Aucun dossier",
            actions = {
                Row {
                    // "Tout" clears the folder choice in the view model, which returns the list to
                    // the whole project directory.
                    if (selectedFolder != null) {
                        TextButton(onClick = {
                            vm.clearDocumentsFolder()
                            refreshTick += 1
                        }) {
                            Text("Tout")
                        }
                    }
                    IconButton(onClick = { refreshTick += 1 }) {
                        Icon(Icons.Filled.Refresh, "Actualiser")
                    }
                }
            }
        )
        // The status line shows only while the text is non-null; the Bluetooth share below and the
        // conversion actions set it.
        statusMessage?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
            )
        }

        // With no project there is no directory to list, so only a prompt is shown.
        if (project == null) {
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.TopStart) {
                Text("Ouvrez ou créez un dossier pour consulter ses documents.")
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The chip only displays which folder is shown; its onClick does nothing.
                if (selectedFolder != null) {
                    item {
                        AssistChip(
                            onClick = {},
                            label = { Text("Dossier : ${selectedFolder.name}") },
                            leadingIcon = { Icon(Icons.Filled.Folder, contentDescription = null) }
                        )
                    }
                }
                if (documents.isEmpty()) {
                    item {
                        EmptyCard("Aucun PDF ni DXF n'a encore été produit dans ce dossier.")
                    }
                } else {
                    // Keying rows by absolute path lets Compose match each row to the same file
                    // across refreshes.
                    items(documents, key = { it.absolutePath }) { file ->
                        MdtCard {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    iconFor(file),
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.primary
                                )
                                Spacer(Modifier.width(12.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        file.name,
                                        fontWeight = FontWeight.SemiBold,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    // The size and modification time are read from disk each time
                                    // the row composes.
                                    Text(
                                        "${size(file.length())} · ${formatTimestamp(file.lastModified())}",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                                // The click handler is built from the file, both preview callbacks
                                // and the context.
                                TextButton(onClick = OpenOrPreviewFile(file, onPreviewPdf, onPreviewCad, context)) {
                                    Text("Preview")
                                }
                            }
                            Spacer(Modifier.height(6.dp))
                            // The DXF → KML and DXF → PDF results land beside the source, and
                            // their status text shows under the header.
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                                // The match ignores case, so "plan.DXF" also gets the conversion
                                // buttons.
                                if (file.extension.equals("dxf", true)) {
                                    // rememberUpdatedState gives the action a State that always
                                    // holds the latest project, even if the conversion reads it
                                    // after a recomposition.
                                    IconButton(onClick = ConvertDxfToKml(file, scope, rememberUpdatedState(project), conversionText, tick), content = convertIcon)
                                    IconButton(onClick = ConvertDxfToPdf(file, scope, conversionText, context, tick), content = exportPdfIcon)
                                }
                                IconButton(onClick = ShareFileAction(context, file), content = shareIcon)
                            }
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.End
                            ) {
                                // shareDocumentViaBt returns false when it cannot share, and only
                                // then is the status line set.
                                TextButton(onClick = {
                                    if (!shareDocumentViaBt(context, file)) {
                                        statusMessage =
                                            "Aucune application de partage Bluetooth détectée."
                                    }
                                }) {
                                    Text("Partager")
                                }
                                // Only records the file; the rename dialog below opens on the next
                                // composition.
                                TextButton(onClick = { fileToRename = file }) { Text("Renommer") }
                                TextButton(
                                    onClick = { fileToDelete = file },
                                    colors = ButtonDefaults.textButtonColors(
                                        contentColor = MaterialTheme.colorScheme.error
                                    )
                                ) { Text("Supprimer") }
                            }
                        }
                    }
                }
            }
        }

        // Example: the input "  plan:v2  " is trimmed, the colon becomes "_", and a file "a.dxf"
        // is renamed to "plan_v2.dxf". The original extension is always kept, and a name that ends
        // up blank becomes "Fichier".
        fileToRename?.let { file ->
            RenameDrawingDialog(
                name = file.nameWithoutExtension,
                onDismiss = { fileToRename = null },
                onConfirm = { requestedName ->
                    val sanitizedName = requestedName.trim()
                        .replace(Regex("""[\/:*?"<>|]"""), "_")
                        .trim()
                        .ifBlank { "Fichier" }
                    val destination = File(file.parentFile, "$sanitizedName.${file.extension}")
                    when {
                        // The dialog stays open on a name clash, so the user can choose another
                        // name.
                        destination.exists() -> {
                            Toast.makeText(
                                context,
                                "Un fichier porte déjà ce nom.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        // renameTo reports success as a Boolean; only on success does the dialog
                        // close and the list refresh.
                        file.renameTo(destination) -> {
                            fileToRename = null
                            refreshTick += 1
                        }

                        else -> {
                            // A failed rename also leaves the dialog open with the name still
                            // shown.
                            Toast.makeText(
                                context,
                                "Impossible de renommer le fichier.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            )
        }

        // The delete call is wrapped in runCatching, so an exception counts the same as a false
        // result: a long toast appears and the dialog stays open.
        fileToDelete?.let { file ->
            AlertDialog(
                onDismissRequest = { fileToDelete = null },
                confirmButton = {
                    TextButton(onClick = {
                        val deleted = runCatching { file.delete() }.getOrDefault(false)
                        if (deleted) {
                            // After a successful delete, the dialog closes and the counter is
                            // bumped, so the deleted file disappears from the list.
                            Toast.makeText(context, "Document supprimé.", Toast.LENGTH_SHORT).show()
                            fileToDelete = null
                            refreshTick += 1
                        } else {
                            Toast.makeText(
                                context,
                                "Impossible de supprimer ${file.name}.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }) {
                        Text("Supprimer")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { fileToDelete = null }) { Text("Annuler") }
                },
                title = { Text("Supprimer le document ?") },
                text = {
                    Text(
                        "${file.name} sera supprimé définitivement de ${file.parentFile?.name ?: "son dossier de stockage"}."
                    )
                }
            )
        }
    }
}

/**
 * Lowercasing with Locale.ROOT makes the match ignore case without locale-specific rules, so
 * "PLAN.PDF" gets the PDF icon; unknown extensions fall back to a generic file icon.
 */
private fun iconFor(file: File): ImageVector =
    when (file.extension.lowercase(Locale.ROOT)) {
        "pdf" -> Icons.Filled.PictureAsPdf
        "dxf", "dwg" -> Icons.Filled.Architecture
        "kml", "kmz" -> Icons.Filled.Public
        "csv", "txt" -> Icons.Filled.TableChart
        "rtf", "docx" -> Icons.Filled.Description
        else -> Icons.Filled.InsertDriveFile
    }

/**
 * The bounds are strict: exactly 1_048_576 bytes gives "1024 Ko", and exactly 1_024 bytes gives
 * "1024 o".
 */
private fun size(bytes: Long): String = when {
    // Example: 2_621_440 bytes gives 2.5, shown as "2.5 Mo" or "2,5 Mo" because format uses the
    // default locale's decimal separator.
    bytes > 1_048_576 -> "%.1f Mo".format(bytes / 1024.0 / 1024.0)
    // No decimals are shown, so 1_536 bytes (1.5 Ko) rounds to "2 Ko".
    bytes > 1_024 -> "%.0f Ko".format(bytes / 1024.0)
    else -> "$bytes o"
}
