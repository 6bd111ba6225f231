/*
 * Checks CadClipExporter.export against a 10 × 10 square zone. Entities on visible layers that
 * cross the zone are clipped and written as an R12 DXF, which is then read back with
 * DxfSceneDecoder. A zone that meets nothing throws, and no file appears at the target.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CadClipExporterTest {
    @get:Rule val tmp = TemporaryFolder()
    private val zone = listOf(Point2(0.0, 0.0), Point2(10.0, 0.0), Point2(10.0, 10.0), Point2(0.0, 10.0))

    @Test
    fun visibleEntitiesCrossingTheZoneAreClippedIntoAnR12Dxf() {
        val scene = CadScene(
            layers = linkedMapOf("ROUTE" to CadLayer("ROUTE"), "CACHE" to CadLayer("CACHE", visible = false)),
            entities = mutableListOf(
                CadEntity.Line("ROUTE", null, "1", Point2(-5.0, 5.0), Point2(5.0, 5.0)),
                CadEntity.Line("CACHE", null, "2", Point2(-5.0, 6.0), Point2(5.0, 6.0)),
                CadEntity.Circle("ROUTE", null, "3", Point2(50.0, 50.0), 1.0),
                CadEntity.Text("ROUTE", null, "4", Point2(2.0, 2.0), "B1", 1.0),
            ),
        )
        val target = tmp.newFile("clip.dxf")
        // Of the four entities, the hidden CACHE line and the circle at (50, 50) are left out.
        // That leaves the clipped line and the text.
        assertEquals(2, CadClipExporter.export(scene, zone, target).entityCount)
        val back = DxfSceneDecoder.read(target)
        val line = back.entities.filterIsInstance<CadEntity.Line>().single()
        // The line running from x = −5 to x = 5 is cut at the zone's edge x = 0.
        assertEquals(listOf(Point2(0.0, 5.0), Point2(5.0, 5.0)), listOf(line.a, line.b))
        assertEquals("B1", back.entities.filterIsInstance<CadEntity.Text>().single().text)
        // suggestedDxfVersion reads the written header and finds R12's AC1009.
        assertEquals("AC1009", CadSaveAsEngine.suggestedDxfVersion(target)?.acadVersion)
    }

    @Test
    fun aZoneCrossingNothingWritesNothing() {
        val target = tmp.root.resolve("vide.dxf")
        val scene = CadScene(entities = mutableListOf(CadEntity.Point("0", null, "1", Point2(50.0, 50.0))))
        val error = runCatching { CadClipExporter.export(scene, zone, target) }.exceptionOrNull()
        assertEquals("Aucun objet CAO ne coupe la zone sélectionnée.", error?.message)
        // After the failure, nothing exists at the target path.
        assertEquals(false, target.exists())
    }
}
