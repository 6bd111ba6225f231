/*
 * Copies each picked image into sourceDirectory, checks that it decodes, and wraps it in a page
 * with one version and defaultMode. When extractPaper is set, it swaps in an auto-cropped version.
 * At most remaining URIs are handled. A failed crop or a failed import is added to the caller's
 * counters instead of being thrown, so the other images still go through. Only cancellation
 * propagates.
 */
package ci.mdt.mobile.ui.screens

import android.content.Context
import android.net.Uri
import ci.mdt.mobile.io.UriAccess
import ci.mdt.mobile.scan.DocumentExporter
import ci.mdt.mobile.scan.DocumentScanDraft
import ci.mdt.mobile.scan.DocumentScanMode
import ci.mdt.mobile.scan.DocumentScanPage
import ci.mdt.mobile.scan.ImageOps
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal fun addImportedPages(
    sourceDirectory: File,
    uris: List<Uri>,
    remaining: Int,
    context: Context,
    defaultMode: DocumentScanMode,
    extractPaper: Boolean,
    initialDraft: DocumentScanDraft,
    uncroppedDelta: Ref.IntRef,
    failedDelta: Ref.IntRef,
): MutableList<DocumentScanPage> {
    sourceDirectory.mkdirs()
    val pages = mutableListOf<DocumentScanPage>()
    // If remaining is zero or negative, take yields nothing and an empty list is returned.
    uris.take(remaining).forEach { uri ->
        try {
            var captured = UriAccess.materializeImage(context, uri, sourceDirectory, "DOC")
            // Decoding a small bitmap checks that the image is readable.
            DocumentExporter.documentBitmap(captured, 160).recycle()
            var page = DocumentScanPage(versions = listOf(captured), modes = listOf(defaultMode))
            if (extractPaper) {
                try {
                    val cropped = ImageOps.autoCropPaper(captured, sourceDirectory, initialDraft.format)
                    // The crop may return the same file, and then the page keeps its single
                    // original version.
                    if (cropped != captured) {
                        captured = cropped
                        page = page.edited(captured)
                    }
                } catch (c: CancellationException) {
                    throw c
                } catch (_: Exception) {
                    uncroppedDelta.element += 1
                }
            }
            pages.add(page)
        } catch (c: CancellationException) {
            throw c
        } catch (_: Exception) {
            failedDelta.element += 1
        }
    }
    return pages
}
