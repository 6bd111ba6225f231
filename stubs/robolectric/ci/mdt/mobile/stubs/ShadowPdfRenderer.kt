// Stand-in for android.graphics.pdf.PdfRenderer, which Robolectric can't open: PDFBox reads the
// file, gives the page count and sizes (in points) and renders a page into the Bitmap it is given.
package ci.mdt.mobile.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.Color
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import kotlin.math.roundToInt

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var renderer: PdfRenderer
    internal lateinit var pdf: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // The descriptor stays the caller's to close.
        val stream = FileInputStream(input.fileDescriptor)
        stream.channel.position(0)
        pdf = Loader.loadPDF(stream.readBytes())
    }

    @Implementation
    protected fun getPageCount(): Int = pdf.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, renderer),
        ClassParameter.from(Int::class.javaPrimitiveType, index),
    )

    @Implementation
    protected fun close() = pdf.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var pdf: PDDocument
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        pdf = Shadow.extract<ShadowPdfRenderer>(renderer).pdf
        this.index = index
    }

    @Implementation
    protected fun getWidth(): Int = pdf.getPage(index).mediaBox.width.roundToInt()

    @Implementation
    protected fun getHeight(): Int = pdf.getPage(index).mediaBox.height.roundToInt()

    /** Without a transform the page fills the clip, or the whole bitmap without a clip. */
    @Implementation
    protected fun render(bitmap: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        // renderMode and the bitmap config go unchecked; PdfRenderer throws for an unknown mode or
        // a bitmap that is not ARGB_8888.
        val clip = destClip ?: Rect(0, 0, bitmap.width, bitmap.height)
        val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, bitmap.width, bitmap.height, bitmap.argb(), 0, bitmap.width)
        val graphics = image.createGraphics()
        graphics.background = Color.WHITE
        graphics.clipRect(clip.left, clip.top, clip.width(), clip.height())
        if (transform == null) {
            graphics.translate(clip.left, clip.top)
            graphics.scale(clip.width().toDouble() / getWidth(), clip.height().toDouble() / getHeight())
        } else {
            val v = FloatArray(9).also(transform::getValues)
            graphics.transform(AffineTransform(v[0], v[3], v[1], v[4], v[2], v[5]))
        }
        PDFRenderer(pdf).renderPageToGraphics(index, graphics)
        graphics.dispose()
        bitmap.setPixels(image.getRGB(0, 0, bitmap.width, bitmap.height, null, 0, bitmap.width), 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    }

    /**
     * Closing does nothing, unlike PdfRenderer, whose closed page throws on later use.
     */
    @Implementation
    protected fun close() = Unit
}
