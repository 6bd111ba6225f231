/*
 * Checks object snapping on a small scene: two diagonals crossing at (5, 5), a circle of radius 2
 * at (30, 0) and a point on a hidden layer. Every call goes through snap, which passes a 1.0
 * tolerance, the chosen modes and an optional reference point to nearestObjectSnap.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CadSnapEngineTest {
    private val scene = CadScene().apply {
        // CACHE is invisible, so the point at (5.2, 5.0) on it must never be a snap target.
        layers["CACHE"] = CadLayer("CACHE", visible = false)
        entities += CadEntity.Line("0", null, "1", Point2(0.0, 0.0), Point2(10.0, 10.0))
        entities += CadEntity.Line("0", null, "2", Point2(0.0, 10.0), Point2(10.0, 0.0))
        entities += CadEntity.Circle("0", null, "3", Point2(30.0, 0.0), 2.0)
        entities += CadEntity.Point("CACHE", null, "4", Point2(5.2, 5.0))
    }

    private fun snap(x: Double, y: Double, modes: Set<CadSnapMode> = CadSnapMode.DEFAULT, reference: Point2? = null) =
        CadSnapEngine.nearestObjectSnap(scene, Point2(x, y), 1.0, modes, reference)

    @Test
    fun snapPicksIntersectionEndpointCentreAndTangentAndSkipsHiddenLayers() {
        val crossing = snap(5.1, 5.0)!!
        assertEquals(CadSnapMode.INTERSECTION, crossing.mode)
        assertEquals(Point2(5.0, 5.0), crossing.point)
        // (9.6, 9.9) is about 0.41 from the endpoint (10, 10), well inside the 1.0 tolerance.
        assertEquals(Point2(10.0, 10.0), snap(9.6, 9.9)!!.point)
        assertEquals("Centre", snap(30.3, 0.2, setOf(CadSnapMode.CENTER))!!.label)
        // From (34, 0) the tangent points on the circle of radius 2 are (31, ±1.732).
        val tangent = snap(31.0, 1.5, setOf(CadSnapMode.TANGENT), Point2(34.0, 0.0))!!
        assertEquals(31.0, tangent.point.x, 1e-9)
        assertEquals(Math.sqrt(3.0), tangent.point.y, 1e-9)
        // Only the hidden point lies at (5.2, 5.0), so POINT mode finds nothing, and with no modes
        // even the nearby crossing is ignored.
        assertNull(snap(5.2, 5.0, setOf(CadSnapMode.POINT)))
        assertNull(snap(5.0, 5.0, emptySet()))
    }
}
