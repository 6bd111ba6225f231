/*
 * Runs the given operation on the page's file and returns its output.
 */
package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.scan.DocumentScanPage
import java.io.File

internal suspend fun transformDocumentFile(
    operation: (File) -> File,
    page: DocumentScanPage,
): File = operation(page.file)
