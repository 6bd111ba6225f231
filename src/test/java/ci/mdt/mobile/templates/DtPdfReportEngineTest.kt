/*
 * Generates the one-page dossier PDF and renders it with PdfRenderer. Sampled pixels check that
 * the title box is drawn where expected and that nearby areas stay blank.
 */
package ci.mdt.mobile.templates

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import ci.mdt.mobile.model.DtInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DtPdfReportEngineTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun dossierPageIsWrittenAsPdfAndShowsItsDrawing() {
        val out = DtPdfReportEngine.generateDossier(DtInfo(ilot = "12", lot = "7"), folder.root.resolve("DOSSIER.pdf"))
        ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                assertEquals(1, renderer.pageCount)
                renderer.openPage(0).use { page ->
                    assertEquals(595 to 842, page.width to page.height)
                    val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                    // Pre-filling with white makes any area the renderer leaves untouched read as
                    // white rather than transparent.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    // A pixel counts as dark when its red channel is under 100.
                    fun dark(x: Int, y: Int) = Color.red(bitmap.getPixel(x, y)) < 100
                    // The title box is stroked 4.2 pt wide from (105, 238) to (518, 388); inside the
                    // frame, above it, the page is blank.
                    assertTrue(dark(105, 300) && dark(518, 300) && dark(300, 238))
                    assertTrue(!dark(300, 200) && !dark(60, 700))
                }
            }
        }
    }
}
