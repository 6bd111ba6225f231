package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.scan.DocumentExporter
import ci.mdt.mobile.scan.DocumentScanDraft
import java.io.File

/**
 * Writes the pages of a document scan draft snapshot to a file.
 *
 * PDF is written directly; every other kind goes through the suspending DOCX export,
 * as plain text when the kind is TEXT.
 */
@Suppress("ReturnCount")
private class DocumentScanFileExport(
    private val snapshot: DocumentScanDraft,
    private val kind: ScanDocumentExport
) {
    suspend fun write(file: File) {
        // files and modes come from the same page list in the same order, so entry i of each
        // describes the same page.
        val files = snapshot.pages.map { it.file }
        val modes = snapshot.pages.map { it.mode }
        if (kind == ScanDocumentExport.PDF) {
            DocumentExporter.pdf(files, file, snapshot.format, modes)
        } else {
            // The flag is true only for TEXT.
            DocumentExporter.docx(files, file, kind == ScanDocumentExport.TEXT, snapshot.format, modes)
        }
    }
}

internal suspend fun DocumentExporter.export(snapshot: DocumentScanDraft, kind: ScanDocumentExport, target: File) =
    DocumentScanFileExport(snapshot, kind).write(target)
