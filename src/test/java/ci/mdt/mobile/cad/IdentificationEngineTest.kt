/*
 * Builds a scene where the lot outline and its B1 label sit on a frozen layer and a road line
 * crosses them on a visible layer, then runs IdentificationEngine.fromScene on the lot square.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2
import org.junit.Assert.assertEquals
import org.junit.Test

class IdentificationEngineTest {
    @Test
    fun aFrozenLayerIsLeftOutOfTheSingleLotIdentification() {
        val lot = listOf(Point2(0.0, 0.0), Point2(10.0, 0.0), Point2(10.0, 10.0), Point2(0.0, 10.0))
        val scene = CadScene(
            layers = linkedMapOf("ROUTE" to CadLayer("ROUTE", color = 0xFF00FF00.toInt()), "GELE" to CadLayer("GELE", color = 0xFFFF0000.toInt(), frozen = true)),
            entities = mutableListOf(
                CadEntity.Polyline("GELE", null, "1", lot, true),
                CadEntity.Text("GELE", null, "2", Point2(5.0, 5.0), "B1", 1.0),
                CadEntity.Line("ROUTE", null, "3", Point2(-5.0, 8.0), Point2(15.0, 8.0)),
            ),
        )
        val data = IdentificationEngine.fromScene(scene, lot, "plan.dxf")
        // Only the ROUTE line remains as a context path, and the frozen label gives no label.
        assertEquals(listOf(listOf(Point2(-5.0, 8.0), Point2(15.0, 8.0))), data.contextPaths)
        assertEquals(0, data.labels.size)
        // The expected lot colour is the green of ROUTE, not the red of the frozen layer.
        assertEquals(0xFF00FF00.toInt(), data.lotColor)
    }
}
