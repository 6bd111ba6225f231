/*
 * Produces parcel documents in Word, PNG and DXF form from one contour with its fields, a
 * reference point, a path and a lot label. With the flag true, write gives the registration set:
 * the four Word files, PLAN_IMMATRICULATION.png and the layered DXF. With false it gives the
 * situation sheet. The checks cover filled placeholders, written coordinates and contenance, plans
 * drawn at paper size with the logo placed, and DXF layers and texts. The refusals of unfit input
 * and the parsing and printing of scale text are checked too.
 */
package ci.mdt.mobile.templates

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import ci.mdt.mobile.cad.CadEntity
import ci.mdt.mobile.cad.DxfSceneDecoder
import ci.mdt.mobile.model.IdentificationLabel
import ci.mdt.mobile.model.Point2
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParcelDocumentsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val parent = File(context.cacheDir, "apercus_parcellaires")
    /**
     * The four points form a parallelogram of about 15.0 × 22.6 m. The cross product of its sides
     * gives 3.811 × 5.735 + 14.517 × 21.846 ≈ 339 m².
     */
    private val field = listOf(Point2(398241.268, 594994.853), Point2(398245.079, 594980.336), Point2(398266.925, 594986.071), Point2(398263.114, 595000.588))
    private val fields = mapOf("parcelle" to "Lot 12/A", "demandeur" to "KOUASSI Amani", "village" to "AGBASSI", "sous_prefecture" to "BINGERVILLE")

    /**
     * The extra pairs are added after the defaults, so one with the same key replaces the default
     * value.
     */
    private fun input(vararg extra: Pair<String, String>, scale: String = "auto") = ParcelInput(
        contours = listOf(field),
        paths = listOf(listOf(Point2(398200.0, 594950.0), Point2(398300.0, 594950.0))),
        labels = listOf(IdentificationLabel("530", Point2(398230.0, 594985.0), height = 1.5, role = "LOT")),
        fields = fields + extra,
        scale = scale,
        crs = ParcelCrs(30, true, false),
        references = listOf(ParcelReference("R1", 398100.0, 594900.0)),
    )

    /**
     * A docx is a zip archive, and its body text is the word/document.xml entry.
     */
    private fun documentXml(file: File) = ZipFile(file).use { zip -> zip.getInputStream(zip.getEntry("word/document.xml")).bufferedReader().readText() }

    @Test
    fun registrationWordDocumentsCarryTheFieldAndItsCoordinates() {
        val folder = ParcelDocuments.write(context, parent, true, input(), ParcelOutput.WORD)
        val names = folder.list()!!.sorted()
        // The file names take the parcel field with its space and slash turned into underscores,
        // then the document kind, then DOMAINE_RURAL. Sorting puts them in the order DOSSIER,
        // RAPPORT, RETOUR, TABLEAU.
        assertEquals(listOf("DOSSIER", "RAPPORT", "RETOUR", "TABLEAU_DE_COORDONNEES").map { "Lot_12_A_${it}_DOMAINE_RURAL.docx" }, names)
        val xml = names.associateWith { documentXml(File(folder, it)) }
        // No %% marker survives in any document.
        assertTrue(xml.values.none { it.contains("%%") })
        val dossier = xml.getValue(names[0])
        // 339 m² is written as 3 a 39 ca.
        assertTrue(dossier.contains("AGBASSI S/P DE BINGERVILLE") && dossier.contains("00 Ha 03 A 39 Ca"))
        // Reference R1's Y is printed with four decimals.
        assertTrue(xml.getValue(names[1]).contains("594900.0000"))
        val tableau = xml.getValue(names[3])
        field.forEachIndexed { i, p -> assertTrue(tableau.contains("B${i + 1}") && tableau.contains(ParcelDocuments.decimal(p.x))) }
        // RETOUR: four header rows, one row per borne, then the closing row back to B1.
        assertEquals(4 + field.size + 1, Regex("<w:tr[ >]").findAll(xml.getValue(names[2])).count())
    }

    @Test
    fun registrationAndSituationPlansAreDrawnAsPng() {
        val registration = ParcelDocuments.write(context, parent, true, input(), ParcelOutput.PNG)
        assertEquals("PLAN_IMMATRICULATION.png", registration.name)
        val plan = BitmapFactory.decodeFile(registration.path)
        // A3 landscape at 180 dpi.
        assertEquals(2976, plan.width)
        assertEquals(2105, plan.height)
        val logo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val situation = ParcelDocuments.write(context, parent, false, input().copy(logo = logo), ParcelOutput.PNG)
        val sheet = BitmapFactory.decodeFile(situation.path)
        // 1488 px is 210 mm at 180 dpi.
        assertEquals(1488, sheet.width)
        // The logo box of ps.json (112..172 × 40..66 mm) holds the red logo.
        assertEquals(Color.RED, sheet.getPixel((142 * 7.0866).toInt(), sheet.height - (53 * 7.0866).toInt()))
        // No dot-named sibling of the output folder is left in the parent directory.
        assertFalse(File(parent, ".${situation.parentFile!!.name}").exists())
    }

    @Test
    fun registrationDxfReadsBackWithItsLayers() {
        val dxf = ParcelDocuments.write(context, parent, true, input(), ParcelOutput.DXF)
        val scene = DxfSceneDecoder.read(dxf)
        assertTrue(scene.layers.keys.containsAll(listOf("GABARIT", "IMM_CONTOUR", "IMM_BORNES", "IMM_SITUATION", "IMM_TEXTES_LOTS")))
        val texts = scene.entities.filterIsInstance<CadEntity.Text>().map { it.text }
        // With the automatic scale the sheet carries two scale texts, 1/500 and 1/2500, and the
        // parcel field is printed with its label.
        assertTrue(texts.containsAll(listOf("B4", "ÉCHELLE : 1/500", "ÉCHELLE : 1/2500", "PARCELLE : Lot 12/A")))
    }

    @Test
    fun plansRefuseWhatTheirTemplatesCannotHold() {
        assertEquals(
            "Sélectionnez le contour du terrain.",
            assertThrows(IllegalArgumentException::class.java) {
                // Two contours are refused even when they are identical.
                ParcelDocuments.write(context, parent, true, input().copy(contours = listOf(field, field)), ParcelOutput.PNG)
            }.message,
        )
        assertEquals(
            "Choisissez des coordonnées calculées ou projetées.",
            assertThrows(IllegalArgumentException::class.java) {
                ParcelDocuments.write(context, parent, true, input("type_coordonnees" to "géographiques"), ParcelOutput.PNG)
            }.message,
        )
        val small = assertThrows(IllegalArgumentException::class.java) {
            // At 1/100 the 22.6 m side alone would take 226 mm of paper.
            ParcelDocuments.write(context, parent, false, input(scale = "1/100"), ParcelOutput.PNG)
        }
        assertTrue(small.message!!.startsWith("Le lot ne tient pas à cette échelle."))
        // Identity lines hold one line each: the text shrinks down to 1.35 mm, then is refused.
        val long = assertThrows(IllegalArgumentException::class.java) {
            // 40 repetitions make a 320-character line.
            ParcelDocuments.write(context, parent, false, input("demandeur" to "KOUASSI ".repeat(40)), ParcelOutput.PNG)
        }
        assertTrue(long.message!!.startsWith("Texte trop long pour le cartouche : Demandeur : KOUASSI"))
        assertThrows(IllegalArgumentException::class.java) {
            // Joined in this order, the first and third sides cross at (5, 5), so the polygon is
            // refused.
            ParcelDocuments.polygon(listOf(Point2(0.0, 0.0), Point2(10.0, 10.0), Point2(10.0, 0.0), Point2(0.0, 10.0)))
        }
    }

    @Test
    fun scaleTextIsReadInItsUsualForms() {
        // Spaces inside the number are dropped.
        assertEquals(2000.0, ParcelDocuments.scaleValue(" 1/2 000 "), 0.0)
        // A colon separator and a decimal comma are both accepted.
        assertEquals(2500.5, ParcelDocuments.scaleValue("1:2500,5"), 0.0)
        assertThrows(IllegalArgumentException::class.java) { ParcelDocuments.scaleValue("0") }
        // The capitalised "Auto" is also recognised as automatic.
        assertTrue(ParcelDocuments.automatic("Auto") && ParcelDocuments.automatic(" ".trim()))
        assertEquals("2000", ParcelDocuments.scaleText(2000.0))
        // A fractional scale is not printed as the bare integer.
        assertNotEquals("2000", ParcelDocuments.scaleText(2000.5))
    }
}
