/*
 * Exports solid-colour images to a multi-page PDF and reads the PDF back with PdfRenderer. It
 * checks that each page takes the chosen paper size, turned to match its image's orientation. It
 * also checks that each page's scan mode, paired with its image by list position, shows in the
 * page's pixels.
 */
package ci.mdt.mobile.scan

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentExporterTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun image(name: String, width: Int, height: Int): File {
        // Every pixel is (200, 40, 40), so the centre pixel of each page shows the mode's effect
        // directly.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 40, 40)) }
        return folder.root.resolve(name).also { file -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    @Test
    fun pdfPagesTakeThePaperFormatTurnedToTheImageAndItsMode() {
        val out = folder.root.resolve("scan.pdf")
        DocumentExporter.pdf(
            listOf(image("portrait.png", 600, 800), image("paysage.png", 800, 600)),
            out,
            PaperFormat.A3,
            listOf(DocumentScanMode.COLOR, DocumentScanMode.GRAYSCALE),
        )
        ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                val pages = (0 until renderer.pageCount).map { index ->
                    renderer.openPage(index).use { page ->
                        val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                        // The bitmap is sized to the page's own dimensions, so there is one pixel
                        // per PDF point.
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        Triple(page.width, page.height, bitmap.getPixel(page.width / 2, page.height / 2))
                    }
                }
                // A3 is 297 × 420 mm, which gives 842 × 1191 points at 72 points per 25.4 mm. The
                // 600 × 800 image keeps the sheet upright.
                assertEquals(842 to 1191, pages[0].first to pages[0].second)
                // The 800 × 600 image turns the same sheet to landscape.
                assertEquals(1191 to 842, pages[1].first to pages[1].second)
                assertEquals(Color.rgb(200, 40, 40), pages[0].third)
                // Luminance of (200, 40, 40): (59800 + 23480 + 4560 + 500) / 1000 = 88.
                assertEquals(Color.rgb(88, 88, 88), pages[1].third)
            }
        }
    }
}
