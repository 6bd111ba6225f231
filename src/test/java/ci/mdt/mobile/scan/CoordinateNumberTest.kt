/*
 * Checks how coordinate text is read. Thousand separators, decimal commas and implied decimals are
 * normalised, and OCR letters are mended only when asked. find keeps only plausible numbers, each
 * with its character span in the source line.
 */
package ci.mdt.mobile.scan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoordinateNumberTest {
    @Test
    fun readingsNormaliseSeparatorsLettersAndImpliedDecimals() {
        assertEquals("1234567.89", CoordinateNumber.read("1.234.567,89")!!.value)
        // Nine bare digits get a point before the last three. The first flag of the expected
        // reading goes with that restored point.
        assertEquals(CoordinateNumber.Reading("123456.789", true, false), CoordinateNumber.read("123456789"))
        assertEquals(CoordinateNumber.Reading("385123.456", false, true), CoordinateNumber.read("38SI23.4S6", ocr = true))
        assertNull(CoordinateNumber.read("38SI23.4S6"))
        assertEquals("1234.5", CoordinateNumber.canonical("1234,500"))
    }

    @Test
    fun findKeepsPlausibleCoordinatesOnly() {
        val found = CoordinateNumber.find("B1  385 123,456  590234.567  12,5 m")
        assertEquals(listOf("385123.456", "590234.567"), found.map { it.first.value })
        // "385 123,456" starts at index 4 and its eleven characters end at index 14. The label B1
        // and the value 12,5 are not kept.
        assertEquals(IntRange(4, 14), found.first().second)
        assertFalse(CoordinateNumber.plausible("9999.9"))
        assertTrue(CoordinateNumber.plausible("-20000000"))
    }
}
