package ci.mdt.mobile.geo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoordinateQueryParserTest {
    @Test
    fun typedUtmCoordinateGivesThePlanPoint() {
        val r = CoordinateQueryParser.parse("UTM 30N 385000 590000", null)!!
        assertEquals(385000.0, r.point.x, 1e-6)
        assertEquals(590000.0, r.point.y, 1e-6)
        assertTrue(r.description, r.description.startsWith("UTM 30N"))
    }

    @Test
    fun latitudeLongitudeIsProjectedIntoTheHintZone() {
        val r = CoordinateQueryParser.parse("5.35, -4.0", UtmCoordinateHint(30, true))!!
        val back = GeoMath.utmToLatLon(r.point.x, r.point.y, 30, true)
        assertEquals(5.35, back.latitude, 1e-6)
        assertEquals(-4.0, back.longitude, 1e-6)
        // Decimal degrees with a spaced hemisphere letter are not read as degrees and minutes.
        val spaced = CoordinateQueryParser.parse("5.35 N 4.0 W", UtmCoordinateHint(30, true))!!
        assertEquals(r.point.x, spaced.point.x, 1e-6)
        assertEquals(r.point.y, spaced.point.y, 1e-6)
    }

    @Test
    fun namedXyAndNonsense() {
        val r = CoordinateQueryParser.parse("X: 1234,5 Y=678", null)!!
        assertEquals(1234.5, r.point.x, 1e-9)
        assertEquals(678.0, r.point.y, 1e-9)
        assertNull(CoordinateQueryParser.parse("bonjour", null))
        assertNull(CoordinateQueryParser.parse("   ", null))
        // MGRS has no zone 0, so this is no grid reference and reading it does not throw.
        assertTrue(!CoordinateQueryParser.parse("0NAB 12345 12345", null)!!.description.startsWith("MGRS"))
    }
}
