/*
 * Loads a scanned page as a bitmap off the main thread and shows it, or a neutral surfaceVariant
 * box while loading or on failure. The loader turns any error except cancellation into null, which
 * the composable draws as that box.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import ci.mdt.mobile.scan.DocumentExporter
import ci.mdt.mobile.scan.DocumentScanPage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun scanDocumentImagePreview(page: DocumentScanPage, limit: Int): ImageBitmap? =
    try {
        DocumentExporter.documentBitmap(
            page.file,
            limit,
            page.mode,
        ).asImageBitmap()
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the producer, on a key change or on leaving composition, is
        // not swallowed by the catch below.
        throw e
    } catch (e: Exception) {
        // Any other read or decode failure yields null.
        null
    }

/** Aperçu de la page dans son mode ; un fond neutre tant qu'il n'est pas lu ou s'il est illisible. */
@Composable
internal fun ScanDocumentImage(page: DocumentScanPage, limit: Int, modifier: Modifier = Modifier) {
    // Read on Dispatchers.IO, handed to the composition on the main thread.
    val image by produceState<ImageBitmap?>(null, page.file, page.mode, limit) {
        withContext(Dispatchers.Main) { value = withContext(Dispatchers.IO) { scanDocumentImagePreview(page, limit) } }
    }
    // Copied to a local so the null check smart-casts, which a delegated property cannot.
    val bitmap = image
    if (bitmap != null) {
        Image(bitmap, contentDescription = null, modifier = modifier)
    } else {
        Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant))
    }
}
