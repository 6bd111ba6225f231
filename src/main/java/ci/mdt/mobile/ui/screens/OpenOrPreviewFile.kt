/*
 * Chooses how to show a file by its extension, ignoring case. PDFs go to the PDF preview, DXF and
 * DWG go to the CAD preview, and anything else goes to an external opener.
 */
package ci.mdt.mobile.ui.screens

import android.content.Context
import ci.mdt.mobile.ui.openProducedFile
import java.io.File

internal class OpenOrPreviewFile(
    private val f: File,
    private val onPreviewPdf: (File) -> Unit,
    private val onPreviewCad: (File) -> Unit,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        when {
            f.extension.equals("pdf", true) -> onPreviewPdf(f)
            f.extension.equals("dxf", true) || f.extension.equals("dwg", true) -> onPreviewCad(f)
            else -> openProducedFile(ctx, f)
        }
    }
}
