/*
 * Fills the reference RTF templates for the four report documents and for the transmission letter.
 * It checks that every sample value of the templates is replaced, that borne tables grow to one
 * row per borne, and that accented text is RTF-escaped. It also checks the topometry used in the
 * return table: area, leg lengths, bearings in grades, interior angles and the
 * hectare/are/centiare contenance.
 */
package ci.mdt.mobile.templates

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.DEFAULT_SIGNATAIRE
import ci.mdt.mobile.model.DtInfo
import ci.mdt.mobile.model.PlInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DtReportsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun wordReportsReplaceEverySampleOfTheReferenceRtf() {
        // Five bornes: one more than the four sample rows of the references.
        val bornes = listOf(0.0 to 0.0, 30.0 to 0.0, 30.0 to 20.0, 15.0 to 28.0, 0.0 to 20.0)
            .mapIndexed { i, (x, y) -> Borne(i + 1, 398000.0 + x, 595000.0 + y) }
        val info = DtInfo(
            centre = "SONGON", ilot = "77", lot = "912", section = "KX", livreFoncier = "BOUAKE", cedant = "SCI ÉTOILE",
            demandeur = "Koné Awa", lotissement = "LES PALMIERS", cabinet = "CABINET KOFFI", morcellementTf = "2211",
            dateBornage = "03/02/2026", dateConsultation = "04/02/2026",
        )
        val files = DtWordReportEngine.generateAll(context, info, bornes, File(context.cacheDir, "dt_reports"))
        assertEquals(listOf("DOSSIER.rtf", "RAPPORT.rtf", "TABLEAU_COORDONNEES.rtf", "RETOUR.rtf"), files.map { it.name })
        // Reading as ISO-8859-1 maps RTF bytes one to one onto characters. Non-ASCII letters
        // appear as \'hh escapes: é as \'e9 and É as \'c9.
        val (dossier, rapport, tableau, retour) = files.map { it.readText(Charsets.ISO_8859_1) }
        val samples = listOf("BINGERVILLE AGBASSI", "DEMANDEUR EXEMPLE", "ALOBE", "ETAT-CI", "105430", "398241.268", "22/07/2026", "CABINET EXEMPLE", "ILOT48", "339 m")
        listOf(dossier, rapport, tableau, retour).forEach { text -> samples.forEach { assertFalse(it, text.contains(it)) } }
        assertTrue(dossier.contains("Ilot: 77") && dossier.contains("Lot: 912") && dossier.contains("Kon\\'e9 Awa"))
        assertTrue(rapport.contains("Lotissement\\~: LES PALMIERS\\tab") && rapport.contains("Nom du cabinet : CABINET KOFFI\\par"))
        // One table row per borne, renumbered.
        listOf(rapport, tableau).forEach { text ->
            assertEquals(5, Regex("""\\irow\d\\irowband\d\\trgaph70[^\n]*?\\intbl\\qc B\d\\cell""").findAll(text).count())
            // irow counts from 0, so irow5 is the sixth row. B5 is the borne at (0, 20), written
            // with three decimals.
            assertTrue(text.contains("\\irow5\\irowband5") && text.contains("B5\\cell 398000.000\\cell 595020.000\\cell"))
        }
        assertTrue(tableau.contains("SCI \\'c9TOILE"))
        val topo = Topometry.calculate(bornes)
        // \'b2 is the escaped ² of m².
        assertTrue(retour.contains("${Math.round(topo.area)} m\\'b2") && retour.contains(Topometry.contenance(topo.area)))
        // The closing row is numbered 6 and carries the last leg back to B1.
        assertTrue(retour.contains("\\irow9\\irowband9") && retour.contains("\\loch\\f0 6\\cell\\pard\\intbl\\qc \\loch\\f0 B1\\cell"))
        assertTrue(retour.contains("\\loch\\f0 B5\\cell\\pard\\intbl\\qc \\loch\\f0 398000.000"))
    }

    @Test
    fun soitTransmisRtfEmbedsTheLogoAndThePlan() {
        val rtf = SoitTransmisEngine.generate(context, PlInfo(raisonSociale = "SOCIETE EXEMPLE", dossier = "12/2026"), File(context.cacheDir, "st"))
        val text = rtf.readText()
        val logo = context.assets.open("official_templates_v2/pl/pieces/LOGO_DGI_REFERENCE.png").use { it.readBytes() }
        // The PNG is embedded as hex text, so the first 16 bytes of the asset appear as lowercase
        // hex pairs.
        assertTrue(text.contains("\\pngblip") && text.contains(logo.take(16).joinToString("") { "%02x".format(it) }))
        assertTrue(text.contains("12/2026/MEBF/DGI") && text.contains("SOCIETE EXEMPLE") && text.contains(DEFAULT_SIGNATAIRE))
    }

    @Test
    fun topometryGivesAreaLegsAnglesAndContenance() {
        // A 30 × 20 rectangle run clockwise from the origin.
        val rectangle = listOf(0.0 to 0.0, 0.0 to 20.0, 30.0 to 20.0, 30.0 to 0.0).mapIndexed { i, (x, y) -> Borne(i + 1, x, y) }
        val topo = Topometry.calculate(rectangle)
        assertEquals(600.0, topo.area, 1e-9)
        // The legs run (0,0)→(0,20)→(30,20)→(30,0)→(0,0), measuring 20, 30, 20 and 30.
        assertEquals(listOf(20.0, 30.0, 20.0, 30.0), topo.distances)
        // Gisements are counted from the Y axis in grades: north 0, east 100, south 200, west 300.
        assertEquals(listOf(0.0, 100.0, 200.0, 300.0), topo.gisementsGon.map { Math.round(it * 1e6) / 1e6 })
        topo.anglesGon.forEach { assertEquals(100.0, it, 1e-9) }
        // A reflex vertex gets the angle beyond 200 grades, whichever way the bornes run.
        val notch = listOf(0.0 to 0.0, 20.0 to 0.0, 20.0 to 20.0, 10.0 to 5.0, 0.0 to 20.0).mapIndexed { i, (x, y) -> Borne(i + 1, x, y) }
        // The fourth borne, (10, 5), points into the shape.
        assertTrue(Topometry.calculate(notch).anglesGon[3] > 200.0)
        // In the reversed list the same vertex is at index 1.
        assertTrue(Topometry.calculate(notch.reversed()).anglesGon[1] > 200.0)
        // 12 345.6 m² rounds to 12 346. With 1 ha = 10 000 m² and 1 a = 100 m², that leaves 46 ca.
        assertEquals("01 Ha 23 A 46 Ca", Topometry.contenance(12_345.6))
        // A negative area gives all zeros.
        assertEquals("00 Ha 00 A 00 Ca", Topometry.contenance(-3.0))
    }
}
