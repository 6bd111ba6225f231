/*
 * Renders a soit transmis and localisation plan bundle to PDF and writes the DT reports, then
 * checks each result with PDFBox. The checks cover page count, the A4 media box, and enough dark
 * ink to show that the pages are not blank.
 */
package ci.mdt.mobile.templates

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.DtInfo
import ci.mdt.mobile.model.PlInfo
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlPreviewBundleEngineTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Counts dark samples on one page. The page is rendered at half scale and every second pixel
     * in each direction is read; a sample counts when its blue byte is below 128, so a white page
     * gives 0.
     */
    private fun darkPixels(pdf: File, page: Int): Int = Loader.loadPDF(pdf).use { document ->
        val image = PDFRenderer(document).renderImage(page, 0.5f)
        (0 until image.width step 2).sumOf { x -> (0 until image.height step 2).count { y -> image.getRGB(x, y) and 0xFF < 128 } }
    }

    @Test
    fun soitTransmisAndPlanLocalisationMakeTwoA4Pages() {
        val dir = File(context.cacheDir, "pl_bundle")
        // The empty PL template stands for the plan: generatePlanLocalisation stops on the emptied
        // raster handles before writing one.
        val plan = OfficialTemplateRepository.createPlPreview(context, File(dir, "PLAN_LOCALISATION.dxf"))
        val pdf = PlPreviewBundleEngine.generate(context, PlInfo(raisonSociale = "SOCIETE EXEMPLE"), plan, File(dir, "APERCU_SOIT_TRANSMIS_ET_PL.pdf"))
        Loader.loadPDF(pdf).use { document ->
            assertEquals(2, document.numberOfPages)
            // 595 × 842 points is A4 portrait; the 0.5 point tolerance absorbs rounding of the
            // media box.
            document.pages.forEach { assertEquals(595f, it.mediaBox.width, 0.5f); assertEquals(842f, it.mediaBox.height, 0.5f) }
        }
        assertTrue(darkPixels(pdf, 0) > 100)
        assertTrue(darkPixels(pdf, 1) > 100)
    }

    @Test
    fun dtPdfReportsAreOnePageEach() {
        // Four bornes at the corners of a 30 m by 20 m rectangle offset to 398000, 595000; for
        // example i = 2 gives borne 3 at 398030, 595020.
        val bornes = listOf(0.0 to 0.0, 30.0 to 0.0, 30.0 to 20.0, 0.0 to 20.0).mapIndexed { i, (x, y) -> Borne(i + 1, 398000.0 + x, 595000.0 + y) }
        val result = DtPdfReportEngine.generateAll(DtInfo(ilot = "77", lot = "912", demandeur = "KONE Awa"), bornes, File(context.cacheDir, "dt_pdf"))
        assertEquals(listOf("DOSSIER.pdf", "RAPPORT.pdf", "TABLEAU_COORDONNEES.pdf", "RETOUR.pdf"), result.files.map { it.name })
        result.files.forEach { pdf ->
            Loader.loadPDF(pdf).use { assertEquals(1, it.numberOfPages) }
            assertTrue(pdf.name, darkPixels(pdf, 0) > 100)
        }
    }
}
