/*
 * Writes a draft snapshot to a file in Documents_scannes under projectDir. The file is named from
 * the draft title and the export kind's extension, and its path is returned after publish
 * finishes.
 */
package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.scan.DocumentExporter
import ci.mdt.mobile.scan.DocumentScanDraft
import ci.mdt.mobile.scan.DocumentScanFiles
import java.io.File

internal suspend fun exportDocumentFile(projectDir: File, snapshot: DocumentScanDraft, kind: ScanDocumentExport): File {
    val documentDir = File(projectDir, "Documents_scannes")
    val output = DocumentScanFiles.output(documentDir, snapshot.title, kind.extension)
    DocumentScanFiles.publish(output) { target -> DocumentExporter.export(snapshot, kind, target) }
    return output
}
