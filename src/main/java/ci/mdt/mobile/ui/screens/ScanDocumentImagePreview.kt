package ci.mdt.mobile.ui.screens

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import ci.mdt.mobile.scan.DocumentExporter
import ci.mdt.mobile.scan.DocumentScanPage
import java.util.concurrent.CancellationException

private suspend fun scanDocumentImagePreview(page: DocumentScanPage, limit: Int): ImageBitmap? =
    try {
        DocumentExporter.documentBitmap(
            page.file,
            limit,
            page.mode,
        ).asImageBitmap()
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming a null preview.
        throw e
    } catch (e: Exception) {
        // Any other export failure yields no preview.
        null
    }
