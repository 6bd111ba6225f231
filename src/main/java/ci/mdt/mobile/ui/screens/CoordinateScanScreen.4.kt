package ci.mdt.mobile.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.geo.GeoMath
import ci.mdt.mobile.scan.CoordinateCaptureQueue
import ci.mdt.mobile.scan.CoordinateScanBatch
import ci.mdt.mobile.scan.CoordinateScanPage
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.util.Locale

private fun scanLocal(
    page: CoordinateScanPage,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    pages: MutableState<List<CoordinateScanPage>>,
    message: MutableState<String>,
    progress: MutableIntState,
    total: MutableIntState,
    pendingPath: MutableState<String?>,
    file: File
) {
    readImages(scope, busy, pages, message, progress, total, pendingPath, listOf(page.title to suspend { file }), page.id)
}

private fun onCameraResult(
    context: Context,
    pendingPath: MutableState<String?>,
    pendingSources: MutableState<ArrayList<String>>,
    message: MutableState<String>,
    hasPending: MutableState<Boolean>,
    success: Boolean
) {
    // The path is read and cleared before anything else, so a repeated or late result can never
    // reuse the same capture file.
    val path = readPendingPath(pendingPath)
    setPendingPath(pendingPath, null)
    val next = CoordinateCaptureQueue.accept(
        readPendingSources(pendingSources),
        path,
        success
    ) { uri ->
        val file = File(uri)
        // Only an existing, non-empty file is accepted into the queue.
        file.isFile && file.length() > 0L
    }
    // A photo counts as kept only if the queue grew. A cancelled capture or an empty or missing
    // file leaves the size unchanged.
    val kept = next.size > readPendingSources(pendingSources).size
    setPendingSources(pendingSources, ArrayList(next))
    when {
        kept -> setMessage(
            message,
            "${readPendingSources(pendingSources).size} photo(s) en attente : traiter ou ajouter une photo."
        )
        !success -> setMessage(message, "Photo annulée. Les photos déjà prises sont conservées.")
        else -> {
            setMessage(message, "La caméra n'a pas créé d'image exploitable. Les autres photos sont conservées.")
            Toast.makeText(context, readMessage(message), Toast.LENGTH_LONG).show()
        }
    }
    setHasPending(hasPending, readPendingSources(pendingSources).isNotEmpty())
    // Remove the empty file left behind when the camera produced no image.
    path?.let { uri -> File(uri).takeIf { it.isFile && it.length() == 0L }?.delete() }
}

private fun launchCamera(
    busy: MutableState<Boolean>,
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingPath: MutableState<String?>,
    message: MutableState<String>,
    pendingSources: MutableState<ArrayList<String>>,
    hasPending: MutableState<Boolean>
) {
    // Taps while busy are ignored, so no second temp file or launch is created.
    if (isBusy(busy)) return
    runCatching {
        val directory = File(context.filesDir, "Scan_sources/coordonnees").apply { mkdirs() }
        val file = File.createTempFile("COORD_CAMERA_", ".jpg", directory)
        // The path is stored before launching so that onCameraResult can find the file, and so the
        // failure branch below can delete an empty leftover.
        setPendingPath(pendingPath, file.absolutePath)
        // This authority must match the one declared for the FileProvider, or getUriForFile throws
        // and the failure branch runs.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        launcher.launch(uri)
    }.onFailure { error ->
        readPendingPath(pendingPath)
            ?.let { File(it).takeIf { file -> file.isFile && file.length() == 0L } }
            ?.delete()
        setPendingPath(pendingPath, null)
        setMessage(
            message,
            "Impossible d'ouvrir l'appareil photo : " + (error.message ?: "erreur inconnue")
        )
        Toast.makeText(context, readMessage(message), Toast.LENGTH_LONG).show()
        setHasPending(hasPending, readPendingSources(pendingSources).isNotEmpty())
    }
}

@Composable
private fun ProcessQueueButton(
    pendingSources: MutableState<ArrayList<String>>,
    pages: MutableState<List<CoordinateScanPage>>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    message: MutableState<String>,
    progress: MutableIntState,
    total: MutableIntState,
    pendingPath: MutableState<String?>,
    hasPending: MutableState<Boolean>
) {
    Button(
        onClick = remember(pendingSources, pages, busy, scope, message, progress, total, pendingPath, hasPending) {
            {
                // This snapshot is what gets submitted. Consuming exactly these entries keeps any
                // photo added while processing runs.
                val sources = readPendingSources(pendingSources).toList()
                // Numbering continues after the pages that already have a source path, starting at
                // 1. With 2 such pages and 3 queued photos, the labels are "Photo appareil 3", "4"
                // and "5".
                val existing = readPages(pages).count { it.sourcePath != null } + 1
                val accepted = readImages(
                    scope,
                    busy,
                    pages,
                    message,
                    progress,
                    total,
                    pendingPath,
                    sources.mapIndexed { index, source ->
                        "Photo appareil ${existing + index}" to suspend { File(source) }
                    }
                )
                // The queue is trimmed only when readImages accepted the batch. Otherwise the
                // photos stay queued for another try.
                if (accepted) {
                    setPendingSources(
                        pendingSources,
                        ArrayList(CoordinateCaptureQueue.consume(readPendingSources(pendingSources), sources))
                    )
                    setHasPending(hasPending, false)
                }
            }
        },
        enabled = !isBusy(busy)
    ) {
        Text(CoordinateCaptureQueue.processLabel(readPendingSources(pendingSources).size))
    }
}

@Composable
private fun CameraButton(
    hasPending: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    context: Context,
    pendingPath: MutableState<String?>,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    message: MutableState<String>,
    pendingSources: MutableState<ArrayList<String>>
) {
    TextButton(
        onClick = remember(hasPending, busy, context, pendingPath, launcher, message, pendingSources) {
            {
                // Pending state is hidden while the camera is open. The failure branch of
                // launchCamera, or onCameraResult, sets it again from the queue.
                setHasPending(hasPending, false)
                launchCamera(busy, context, launcher, pendingPath, message, pendingSources, hasPending)
            }
        },
        enabled = !isBusy(busy)
    ) { Text("Ajouter une photo") }
}

/**
 * The order is the selected lot, then the identification, then the first usable borne. A zone
 * outside 1..60 is treated as unset, and null means no hint.
 */
private fun projectUtmHint(model: MdtViewModel): Pair<Int, Boolean>? {
    val state = model.current.value
    state?.selectedLot?.takeIf { it.utmZone in 1..60 }?.let { return it.utmZone to it.northern }
    state?.identification?.takeIf { it.utmZone in 1..60 }?.let { return it.utmZone to it.northern }
    state?.bornes.orEmpty().forEach { borne ->
        val latitude = borne.latitude
        val longitude = borne.longitude
        if (latitude != null && longitude != null) {
            // For a single borne, a zone computed from latitude and longitude wins over its stored
            // zone.
            GeoMath.latLonToUtmOrNull(latitude, longitude)?.let { return it.zone to it.northern }
        }
        if (borne.utmZone in 1..60) return borne.utmZone to borne.northern
    }
    return null
}

private fun pickImagesFromGallery(
    launcher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    menuOpen: MutableState<Boolean>
) {
    setMenuOpen(menuOpen, false)
    launcher.launch(arrayOf("image/*"))
}

@Composable
private fun SummaryFields(notes: MutableState<String>, pages: MutableState<List<CoordinateScanPage>>, area: MutableState<Double>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Les ${readPageList(pages).size} image(s) seront regroupées sur une seule feuille, avec un contour indépendant par photo. Les coordonnées restent à leur position d’origine."
        )
        OutlinedTextField(
            value = readNotes(notes),
            onValueChange = { setNotes(notes, it.take(80)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Notes") },
            singleLine = true
        )
        val vertices = readPageList(pages).sumOf { CoordinateScanBatch.points(it).size }
        Text(
            "$vertices sommets · surface %.3f m²".format(Locale.US, readArea(area)),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
