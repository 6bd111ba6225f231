/*
 * Exports three bornes to TXT, CSV and DXF, all of which must land in UTM zone 30 north. Two
 * bornes are stored by latitude and longitude, and one by UTM 30 coordinates computed with
 * GeoMath. The second test expects DXF export to refuse a survey that adds a borne with only plan
 * coordinates, leaving the existing target untouched, and to refuse a single point.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.geo.GeoMath
import ci.mdt.mobile.model.Borne
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SurveyExporterTest {
    private val dir: File = Files.createTempDirectory("survey").toFile()

    // Two points stored by latitude/longitude, one by its UTM 30N coordinates.
    private val bornes = listOf(
        Borne(1, 0.0, 0.0, latitude = 5.35, longitude = -4.0, ellipsoidAltitude = 12.5),
        Borne(2, 0.0, 0.0, latitude = 5.351, longitude = -4.001),
        GeoMath.latLonToUtmInZone(5.352, -4.0, 30).let { Borne(12, it.easting, it.northing, utmZone = 30) },
    )

    @Test
    fun txtCsvAndDxfShareOneUtmZone() {
        val txt = File(dir, "points.txt").also { SurveyExporter.exportTxt(it, bornes) }
        val lines = txt.readLines(Charsets.ISO_8859_1)
        assertEquals("# WGS 84 / UTM 30N · EPSG:32630", lines[1])
        val utm = GeoMath.latLonToUtmInZone(5.35, -4.0, 30)
        assertEquals("B01\t%.3f\t%.3f\t12.500".format(java.util.Locale.US, utm.easting, utm.northing), lines[3])
        assertTrue(lines[5].startsWith("B12\t"))

        val csv = File(dir, "points.csv").also { SurveyExporter.exportCsv(it, bornes) }
        // The first CSV data row must have 14 semicolon-separated fields.
        assertEquals(14, csv.readLines(Charsets.ISO_8859_1)[1].split(';').size)

        val dxf = File(dir, "points.dxf").also { SurveyExporter.exportDxf(it, bornes, pointsOnly = false) }
        assertTrue(CadExportValidation.completeDxf(dxf))
        val text = dxf.readText(Charsets.ISO_8859_1)
        // With pointsOnly false, the file holds one POINT per borne and also three VERTEX records.
        assertEquals(3, Regex("\r\nPOINT\r\n").findAll(text).count())
        assertEquals(3, Regex("\r\nVERTEX\r\n").findAll(text).count())
        // The staged file is published under the target's name and nothing else is left behind.
        assertEquals(setOf("points.txt", "points.csv", "points.dxf"), dir.list()!!.toSet())
    }

    @Test
    fun mixedOrSinglePointSurveysAreRefused() {
        val target = File(dir, "kept.dxf").apply { writeText("ancien") }
        // Borne 3 has only plan x and y, with no zone or latitude, which mixes it with the other
        // three.
        val mixed = bornes + Borne(3, 1000.0, 2000.0)
        val error = runCatching { SurveyExporter.exportDxf(target, mixed, pointsOnly = true) }.exceptionOrNull()
        assertTrue(error?.message.orEmpty().startsWith("Le levé mélange"))
        // The refused export leaves the target's earlier content in place.
        assertEquals("ancien", target.readText())
        val single = runCatching { SurveyExporter.exportDxf(target, bornes.take(1), pointsOnly = false) }.exceptionOrNull()
        assertEquals("Deux points au minimum sont nécessaires pour créer un dessin DXF.", single?.message)
    }
}
