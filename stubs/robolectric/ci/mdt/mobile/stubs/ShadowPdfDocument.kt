// Stand-in for the PDF back end of android.graphics.pdf.PdfDocument, which Robolectric lacks: each
// page draws on a Bitmap canvas of the page's size in points, and writeTo writes a PDF holding one
// image per page, made with PDFBox.
package ci.mdt.mobile.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = ArrayList<Bitmap>()

    // A handle other than 0 lets the real close() release the document.
    @Implementation
    protected fun nativeCreateDocument(): Long = 1L

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)
        pages += bitmap
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bitmap)),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info),
        )
    }

    // The drawing is already in the page's bitmap.
    @Implementation
    protected fun finishPage(page: PdfDocument.Page) = Unit

    @Implementation
    protected fun writeTo(out: OutputStream) {
        PDDocument().use { pdf ->
            for (bitmap in pages) {
                val page = PDPage(PDRectangle(bitmap.width.toFloat(), bitmap.height.toFloat()))
                pdf.addPage(page)
                val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
                image.setRGB(0, 0, bitmap.width, bitmap.height, bitmap.argb(), 0, bitmap.width)
                PDPageContentStream(pdf, page).use { it.drawImage(LosslessFactory.createFromImage(pdf, image), 0f, 0f) }
            }
            // PDFBox closes the stream it saves to; the caller's stream stays open.
            out.write(ByteArrayOutputStream().also(pdf::save).toByteArray())
        }
    }
}

internal fun Bitmap.argb(): IntArray = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
