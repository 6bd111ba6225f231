/*
 * Exports a 100 m square section in UTM zone 30 north to KML and compares the written coordinates
 * with GeoMath.cadUtmToLatLon output formatted the same way. With content included, scene geometry
 * is expected to be clipped to the section and texts to become named entries, except parcel
 * numbers. A selection with no zone must raise an error and leave no file behind.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.geo.GeoMath
import ci.mdt.mobile.model.Point2
import java.io.File
import java.nio.file.Files
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SectionKmlExporterTest {
    private val file = File(Files.createTempDirectory("section").toFile(), "sections.kml")
    private val square = listOf(Point2(400000.0, 590000.0), Point2(400100.0, 590000.0), Point2(400100.0, 590100.0), Point2(400000.0, 590100.0))

    /**
     * Longitude comes before latitude and the altitude is 0, in KML coordinate order. Nine
     * decimals with Locale.US keep the decimal point whatever the default locale is.
     */
    private fun coordinate(x: Double, y: Double) = GeoMath.cadUtmToLatLon(x, y, 30, true, false)
        .let { "%.9f,%.9f,0".format(Locale.US, it.longitude, it.latitude) }

    @Test
    fun outlineAndContentAreClippedToTheSection() {
        val scene = CadScene(entities = mutableListOf(
            // Crosses the square from outside: only the inside half is kept.
            CadEntity.Line("ROUTE", null, "1", Point2(399950.0, 590050.0), Point2(400050.0, 590050.0)),
            CadEntity.Text("PARCELLE_NUM", null, "2", Point2(400010.0, 590010.0), "P 12", 2.0),
            CadEntity.Text("TOPO", null, "3", Point2(400020.0, 590020.0), "Puits & borne", 2.0),
        ))
        SectionKmlExporter.export(file, listOf(SectionKmlSelection(square + square.first(), "Section A", utmZone = 30)), scene, includeContent = true)
        val kml = file.readText()
        // The closing duplicate is dropped, then the ring is closed once.
        val ring = (square + square.first()).joinToString(" ") { coordinate(it.x, it.y) }
        assertTrue(kml.contains("<coordinates>$ring</coordinates>"))
        // The road runs from x 399950 to 400050 at y 590050. The square's west edge at x 400000
        // cuts it, leaving 400000..400050.
        assertTrue(kml.contains("<coordinates>${coordinate(400000.0, 590050.0)} ${coordinate(400050.0, 590050.0)}</coordinates>"))
        // Parcel numbers are left out; other texts are escaped.
        assertTrue(!kml.contains("P 12") && kml.contains("<name>Puits &amp; borne</name>"))
    }

    @Test
    fun unknownZoneWritesNothing() {
        // This selection gives only the outline and no UTM zone, so the export must refuse.
        val error = runCatching { SectionKmlExporter.export(file, listOf(SectionKmlSelection(square))) }.exceptionOrNull()
        assertEquals("SCR inconnu pour au moins une zone : export KML annulé pour éviter un fichier partiel.", error?.message)
        // A refused export must not create the file.
        assertTrue(!file.exists())
    }
}
