/*
 * Runs CadLotSearch.find on a scene of loose lines and measures the found face with
 * CadLotTopology.area. The test checks that the smallest closed face around a tap is chosen, that
 * hidden layers drop out of the search, and that a tap outside every face finds nothing.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CadLotSearchTest {
    /** Two 10 × 10 lots side by side drawn as loose lines; the shared side x = 10 is on layer MITOYEN. */
    private fun scene(): CadScene {
        val scene = CadScene()
        fun line(layer: String, ax: Double, ay: Double, bx: Double, by: Double) {
            scene.entities += CadEntity.Line(layer, null, "", Point2(ax, ay), Point2(bx, by))
        }
        line("LIMITES", 0.0, 0.0, 10.0, 0.0)
        line("LIMITES", 10.0, 0.0, 20.0, 0.0)
        line("LIMITES", 20.0, 0.0, 20.0, 10.0)
        line("LIMITES", 20.0, 10.0, 10.0, 10.0)
        line("LIMITES", 10.0, 10.0, 0.0, 10.0)
        line("LIMITES", 0.0, 10.0, 0.0, 0.0)
        line("MITOYEN", 10.0, 0.0, 10.0, 10.0)
        // Hatch pattern strokes never bound a lot.
        scene.entities += CadEntity.Line("LIMITES", null, "", Point2(10.0, 0.0), Point2(20.0, 10.0),
            CadEntityStyle(sourceType = "HATCH_PATTERN"))
        return scene
    }

    private fun area(tap: Point2, hidden: Set<String> = emptySet()) =
        CadLotSearch(scene(), tap, 2.0, 50.0, 0.01, hidden).find()?.let(CadLotTopology::area)

    @Test
    fun tapFindsTheSmallestClosedFaceAroundIt() {
        assertEquals(100.0, area(Point2(5.0, 5.0))!!, 1e-9)
        // The hatch stroke across the right lot is ignored, so that lot is still one 10 × 10 face.
        assertEquals(100.0, area(Point2(17.0, 5.0))!!, 1e-9)
        // With MITOYEN hidden, the middle line is gone, and the smallest face around the tap is
        // the whole 20 × 10 outline.
        assertEquals(200.0, area(Point2(5.0, 5.0), hidden = setOf("MITOYEN"))!!, 1e-9)
        // x = 30 lies outside the outline, so no face encloses the tap.
        assertNull(area(Point2(30.0, 5.0)))
    }
}
