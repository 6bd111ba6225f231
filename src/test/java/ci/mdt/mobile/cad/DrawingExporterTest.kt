/*
 * Writes three bornes with DrawingExporter.exportDxf and reads the file back with DxfSceneDecoder.
 * The test expects one closed polyline on layer LOT, a label named B plus the number for each
 * borne, and layer colours that survive the round trip. An empty borne list must fail with a
 * French message.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Borne
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DrawingExporterTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun bornesBecomeALotWithLabelsOnColouredLayers() {
        val file = tmp.root.resolve("lot.dxf")
        DrawingExporter.exportDxf(file, listOf(Borne(1, 100.0, 100.0), Borne(2, 200.0, 100.0), Borne(3, 150.0, 180.0)))
        val back = DxfSceneDecoder.read(file)
        val lot = back.entities.filterIsInstance<CadEntity.Polyline>().single()
        assertEquals("LOT" to true, lot.layer to lot.closed)
        assertEquals(listOf("B1", "B2", "B3"), back.entities.filterIsInstance<CadEntity.Text>().map { it.text })
        // The builder's layers keep their AutoCAD colours: red lot, cyan bornes.
        assertEquals(1, back.layers.getValue("LOT").aciColorIndex)
        assertEquals(AciPalette.color(4), back.layers.getValue("MDT_BORNES").color)
        // runCatching turns the thrown exception into a value so that its message can be compared.
        assertEquals("Le dessin est vide.", runCatching { DrawingExporter.exportDxf(file, emptyList()) }.exceptionOrNull()?.message)
    }
}
