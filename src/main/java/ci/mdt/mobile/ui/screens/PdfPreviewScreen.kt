package ci.mdt.mobile.ui.screens

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import ci.mdt.mobile.MdtViewModel
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One rendered page bitmap, with the document's total page count.
 */
private data class PdfRenderedPage(val bitmap: Bitmap, val pageCount: Int)

@Composable
fun PdfPreviewScreen(vm: MdtViewModel, onBack: () -> Unit) {
    val path by vm.previewPdfPath.collectAsState()
    val file = remember(path) { path?.let(::File) }
    var pageIndex by remember(path) { mutableIntStateOf(0) }
    var error by remember(path) { mutableStateOf<String?>(null) }
    // Only the shown page is rendered; turning the page renders the next one on IO.
    val page by produceState<PdfRenderedPage?>(null, path, pageIndex) {
        value = null
        if (file == null || !file.isFile) {
            error = "Document introuvable"
            return@produceState
        }
        runCatching { withContext(Dispatchers.IO) { renderPdfPage(file, pageIndex) } }
            .onSuccess { value = it }
            .onFailure {
                if (it is CancellationException) throw it
                error = it.message ?: "Lecture impossible"
            }
    }

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        MdtHeader(
            title = file?.name ?: "Aperçu PDF",
            subtitle = page?.let { "Page ${pageIndex + 1} / ${it.pageCount}" } ?: file?.parentFile?.name ?: "Document produit",
            onBack = onBack,
            actions = {
                Row {
                    IconButton(
                        onClick = { pageIndex -= 1 },
                        enabled = page != null && pageIndex > 0,
                        content = ComposableSingletonsPdfPreviewScreenKt.previousPageIcon
                    )
                    IconButton(
                        onClick = { pageIndex += 1 },
                        enabled = page.let { it != null && pageIndex < it.pageCount - 1 },
                        content = ComposableSingletonsPdfPreviewScreenKt.nextPageIcon
                    )
                }
            }
        )
        val shown = page
        if (error != null) {
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.TopStart) {
                Text(error!!)
            }
        } else if (shown == null) {
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.TopStart) {
                CircularProgressIndicator()
            }
        } else {
            Image(
                shown.bitmap.asImageBitmap(),
                "Page ${pageIndex + 1}",
                Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color.White).padding(8.dp)
            )
        }
    }
}

// Renders one page on white at twice its size in points, so text stays readable when zoomed out.
private fun renderPdfPage(file: File, index: Int): PdfRenderedPage =
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
        PdfRenderer(fd).use { renderer ->
            renderer.openPage(index).use { pdfPage ->
                val bitmap = Bitmap.createBitmap(pdfPage.width * 2, pdfPage.height * 2, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(Color.WHITE)
                pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                PdfRenderedPage(bitmap, renderer.pageCount)
            }
        }
    }
