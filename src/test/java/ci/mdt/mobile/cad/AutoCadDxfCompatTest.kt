/*
 * Checks AutoCadDxfCompat.validateAndRepair on small DXF files written as code/value pairs in
 * windows-1251. A valid file is rewritten in place with a raised version, repaired colours, a
 * completed header and CRLF line ends. Structurally broken files throw a French message and keep
 * their content unchanged.
 */
package ci.mdt.mobile.cad

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AutoCadDxfCompatTest {
    private fun dxf(vararg pairs: Any): File =
        Files.createTempFile("compat", ".dxf").toFile().apply {
            // Pairs are taken two at a time as code then value, each on its own LF-ended line, so
            // the CRLF ends in the rewritten file come from the repair.
            writeText(pairs.toList().chunked(2).joinToString("") { "${it[0]}\n${it[1]}\n" }, charset("windows-1251"))
        }

    @Test
    fun trueColourLiftsTheVersionAndTheRewriteRepairsTheFile() {
        val file = dxf(
            0, "SECTION", 2, "HEADER", 9, "\$ACADVER", 1, "AC1015", 9, "\$DWGCODEPAGE", 3, "ANSI_1251", 0, "ENDSEC",
            0, "SECTION", 2, "ENTITIES",
            0, "LINE", 8, "0", 420, 16744448, 10, 0, 20, 0, 11, 1, 21, 1,
            0, "TEXT", 8, "0", 420, 99999999, 10, 0, 20, 0, 40, 1, 1, "Ж",
            0, "ENDSEC", 0, "EOF",
        )
        // One colour is repaired: the TEXT's 420 value is removed and the LINE's is kept, while
        // both entities still count.
        val report = AutoCadDxfCompat.validateAndRepair(file)
        assertEquals("AC1018", report.acadVersion)
        assertEquals(1, report.repairedTrueColors)
        assertEquals(2, report.entityCount)
        // Read as ISO-8859-1 so each byte maps to one char and escape sequences are compared
        // exactly as written.
        val text = file.readText(Charsets.ISO_8859_1)
        assertTrue(text.contains("\$ACADVER\r\n1\r\nAC1018\r\n"))
        // The code page becomes ANSI_1252; missing variables go in before the HEADER's ENDSEC.
        assertTrue(text.contains("\$DWGCODEPAGE\r\n3\r\nANSI_1252\r\n9\r\n\$INSUNITS\r\n70\r\n6\r\n9\r\n\$MEASUREMENT\r\n70\r\n1\r\n0\r\nENDSEC"))
        assertTrue(text.contains("420\r\n16744448"))
        assertFalse(text.contains("99999999"))
        // Read in the declared code page; before AC1021 what windows-1252 lacks is escaped.
        assertTrue(text.contains("1\r\n\\U+0416\r\n"))
        assertTrue(text.endsWith("0\r\nEOF\r\n"))
    }

    @Test
    fun brokenStructureIsRefusedAndTheFileLeftAlone() {
        for ((pairs, message) in listOf(
            arrayOf<Any>(0, "LINE", 0, "EOF") to "DXF invalide : aucune SECTION.",
            arrayOf<Any>(0, "SECTION", 2, "ENTITIES", 0, "SECTION") to "DXF invalide : SECTION imbriquée sans ENDSEC.",
            arrayOf<Any>(0, "SECTION", 2, "ENTITIES", 0, "LINE", 62, "rouge", 0, "ENDSEC") to
                "DXF invalide : valeur entière attendue pour le groupe 62 à la ligne 8.",
        )) {
            val file = dxf(*pairs)
            val before = file.readText()
            val error = runCatching { AutoCadDxfCompat.validateAndRepair(file) }.exceptionOrNull()
            assertEquals(message, error?.message)
            // A refused file must read back exactly as it was written.
            assertEquals(before, file.readText())
        }
    }
}
