/*
 * Builds a two-page A4 PDF preview: SoitTransmisEngine draws page one from the PlInfo, and
 * DxfPdfEngine draws page two from the DXF file. Any earlier output file is deleted first, each
 * page is finished even if drawing throws, and the document is closed before the result is
 * checked.
 */
package ci.mdt.mobile.templates

import android.content.Context
import android.graphics.pdf.PdfDocument
import ci.mdt.mobile.model.PlInfo
import java.io.File

/**
 * Aperçu du Soit-Transmis suivi du Plan de Localisation source.
 *
 * Le PDF contient deux pages A4 : le Soit-Transmis, puis le Plan de Localisation rendu depuis son DXF.
 */
object PlPreviewBundleEngine {
    fun generate(context: Context, info: PlInfo, plDxf: File, out: File): File {
        // A missing or zero-length DXF is rejected before any output is touched.
        require(plDxf.isFile && plDxf.length() > 0L) { "Le Plan de localisation \u00e0 visualiser est introuvable ou vide." }
        out.parentFile?.mkdirs()
        if (out.exists()) out.delete()

        val document = PdfDocument()
        try {
            // 595 by 842 points is A4 at 72 points per inch; the page numbers 1 and 2 fix the page
            // order.
            val soitPage = document.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
            try {
                SoitTransmisEngine.renderPage(context, soitPage.canvas, info)
            } finally {
                document.finishPage(soitPage)
            }
            val plPage = document.startPage(PdfDocument.PageInfo.Builder(595, 842, 2).create())
            try {
                DxfPdfEngine.renderPlPage(context, plDxf, plPage.canvas, 595, 842)
            } finally {
                document.finishPage(plPage)
            }
            out.outputStream().buffered().use { document.writeTo(it) }
        } finally {
            document.close()
        }
        // Fails if writing produced no file or an empty one.
        require(out.isFile && out.length() > 0L) { "L'aper\u00e7u Soit-Transmis + PL n'a pas pu \u00eatre cr\u00e9\u00e9." }
        return out
    }
}
