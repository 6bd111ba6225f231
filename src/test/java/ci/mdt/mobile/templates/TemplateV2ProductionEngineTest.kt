/*
 * Drives the production engine on a four-borne lot near 398250, 594990. The DT calque and the
 * localisation plan are each run until their expected IllegalStateException, whose exact message
 * pins how far generation got, and each run checks that no output DXF was left. Another test
 * checks that a lot too wide for the scale is refused, and the last one traces the recommended
 * scale helpers. The lot, its bornes and the selected-lot data are shared, read-only, by the
 * tests.
 */
package ci.mdt.mobile.templates

import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.DtInfo
import ci.mdt.mobile.model.IdentificationLabel
import ci.mdt.mobile.model.PlInfo
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.SelectedLotData
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TemplateV2ProductionEngineTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Four corners of a lot whose bounding box spans about 25.7 m of easting and 20.3 m of
     * northing; bornes are numbered from 1 in this order.
     */
    private val lot = listOf(Point2(398241.268, 594994.853), Point2(398245.079, 594980.336), Point2(398266.925, 594986.071), Point2(398263.114, 595000.588))
    private val bornes = lot.mapIndexed { i, p -> Borne(i + 1, p.x, p.y, 30, true) }
    /**
     * Selected-lot context for the engine: a centre, one 100 m context line, and two labels whose
     * roles are LOT and ILOT.
     */
    private val selected = SelectedLotData(
        lot = lot,
        center = Point2(398254.0, 594990.0),
        contextPaths = listOf(listOf(Point2(398200.0, 594950.0), Point2(398300.0, 594950.0))),
        labels = listOf(
            IdentificationLabel("LOT 530", Point2(398230.0, 594985.0), role = "LOT"),
            IdentificationLabel("ILOT 48", Point2(398254.0, 595010.0), role = "ILOT"),
        ),
    )

    @Test
    fun dtCalqueFillsEveryOfficialHandleUpToTheEmptiedSubclassMarker() {
        val out = File(context.cacheDir, "dt/APERCU_DT_V2.dxf")
        val error = assertThrows(IllegalStateException::class.java) {
            TemplateV2ProductionEngine.generateDtCalque(
                context, DtInfo(centre = "BINGERVILLE", ilot = "48", lot = "531", titreFoncier = "1234", section = "DH"),
                bornes, out, selected, 500, 5_000, true, true, true, true, true, true, true, true,
            )
        }
        // Every identification and table handle of CALQUE_REMPLI.dxf is found; the first alignment
        // then looks for AcDbText subclass markers through a literal that the sources carry empty.
        assertEquals("Structure TEXT officielle inattendue pour le HANDLE 4B6.", error.message)
        // The calque is not written when generation stops, so a failed run leaves no partial DXF.
        assertFalse(out.exists())
    }

    @Test
    fun planLocalisationPlacesPhotoAndTextsUpToTheEmptiedRasterHandles() {
        val dir = File(context.cacheDir, "pl").apply { mkdirs() }
        val photo = File(dir, "photo.png")
        // A blank 60 × 40 PNG is enough, because only its copy into the plan's pieces folder is
        // checked.
        photo.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val info = PlInfo(raisonSociale = "SOCIETE IVOIRIENNE DE DISTRIBUTION ET DE COMMERCE GENERAL", lot = "531", ilot = "48", photoEnabled = true, photoPath = photo.path)
        val out = File(dir, "PLAN_LOCALISATION.dxf")
        val error = assertThrows(IllegalStateException::class.java) {
            TemplateV2ProductionEngine.generatePlanLocalisation(context, info, bornes, out, selected, 2_000)
        }
        // The texts, the photo frames (155B/155C, 155E/155F) and the lot are laid out; the raster
        // conversion then names handles that the sources carry empty.
        assertEquals("Sous-classe AcDbRasterImage introuvable pour ", error.message)
        // The photo copy is made before the failure, so it remains even though the DXF itself is
        // absent.
        assertTrue(File(dir, "PIECES_PLAN_LOCALISATION/PHOTO_1.png").length() > 0)
        assertFalse(out.exists())
    }

    @Test
    fun planLocalisationRefusesALotThatDoesNotFitTheScale() {
        // Stretches each borne's offset from 398000 forty times, so the lot's east-west span grows
        // from about 25.7 m to about 1026 m, which the 1/500 sheet is expected to refuse.
        val wide = bornes.map { it.copy(x = 398000.0 + (it.x - 398000.0) * 40.0) }
        val error = assertThrows(IllegalStateException::class.java) {
            // A null stands for no selected lot, so the refusal is reached from the stretched
            // bornes.
            TemplateV2ProductionEngine.generatePlanLocalisation(context, PlInfo(), wide, File(context.cacheDir, "pl2/PL.dxf"), null, 500)
        }
        // Only the prefix is compared, so the rest of the message can carry further detail.
        assertTrue(error.message!!, error.message!!.startsWith("Plan de localisation : le lot ne tient pas à l'échelle 1/500."))
    }

    @Test
    fun recommendedScalesRoundUpByStepAndKeepTheirMinimum() {
        // 100 m wide: 10000 / (19.05 × 0.9) ≈ 583.3, rounded up to 600 by the 50 step.
        val square = listOf(Point2(0.0, 0.0), Point2(100.0, 0.0), Point2(100.0, 10.0), Point2(0.0, 10.0))
        assertEquals(600, TemplateV2ProductionEngine.recommendedDtMainScale(square))
        // Keeping just two of the corners yields the 500 minimum rather than the 600 of the full
        // square.
        assertEquals(500, TemplateV2ProductionEngine.recommendedDtMainScale(square.take(2)))
        // 1000 m: 100000 / (7 × 0.9) ≈ 15873, rounded to 15900 by the 100 step.
        val large = square.map { Point2(it.x * 10.0, it.y) }
        assertEquals(15_900, TemplateV2ProductionEngine.recommendedDtSituationScale(large))
        // For the 100 m square the same formula gives 10000 / 6.3 ≈ 1587, which is below the 5000
        // minimum that is returned.
        assertEquals(5_000, TemplateV2ProductionEngine.recommendedDtSituationScale(square))
        // 3000 m: 3000 × 9141.55 / (1480.2 × 0.9) ≈ 20587, rounded to 21000 by the 500 step.
        assertEquals(21_000, TemplateV2ProductionEngine.recommendedPlScale(square.map { Point2(it.x * 30.0, it.y) }))
    }
}
