package ci.mdt.mobile.scan

import org.junit.Assert.assertEquals
import org.junit.Test

class DocumentScanModeTest {
    @Test
    fun pixelRules() {
        val red = 0xFFFF0000.toInt()
        assertEquals(red, DocumentScanMode.COLOR.pixel(red))
        // Luminance of pure red rounds to 76; alpha is kept.
        assertEquals(0xFF4C4C4C.toInt(), DocumentScanMode.GRAYSCALE.pixel(red))
        assertEquals(0x804C4C4C.toInt(), DocumentScanMode.GRAYSCALE.pixel(0x80FF0000.toInt()))
        // The black and white threshold is 160.
        assertEquals(0xFF000000.toInt(), DocumentScanMode.BLACK_WHITE.pixel(0xFF9F9F9F.toInt()))
        assertEquals(0xFFFFFFFF.toInt(), DocumentScanMode.BLACK_WHITE.pixel(0xFFA0A0A0.toInt()))
        // Contrast shifts every channel by the stretched luminance: 200 → 218, 40 → 18.
        assertEquals(0xFFDADADA.toInt(), DocumentScanMode.CONTRAST.pixel(0xFFC8C8C8.toInt()))
        assertEquals(0xFF121212.toInt(), DocumentScanMode.CONTRAST.pixel(0xFF282828.toInt()))
        // Colour stays, channels clamp: (250, 200, 150) has luminance 209, offset +20.
        assertEquals(0xFFFFDCAA.toInt(), DocumentScanMode.CONTRAST.pixel(0xFFFAC896.toInt()))
        assertEquals(DocumentScanMode.COLOR, DocumentScanMode.read("SEPIA"))
    }
}
