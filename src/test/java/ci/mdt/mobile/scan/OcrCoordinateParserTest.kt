/*
 * Builds an OCR layout by hand, with word boxes and the lines that hold them. It checks that the
 * parser pairs two aligned columns into X/Y rows, mends the readings and attaches warnings to each
 * row.
 */
package ci.mdt.mobile.scan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OcrCoordinateParserTest {
    @Test
    fun alignedColumnsGiveXYPairsWithReadingWarnings() {
        // Two aligned columns without header: the left one is X. Row 2 carries an OCR letter and no
        // decimal point; row 4 lacks its Y.
        val cells = listOf("385123.456" to "590234.567", "385140.210" to "59O251934", "385162.778" to "590228.105", "385149.032" to null)
        val elements = cells.flatMapIndexed { row, (x, y) ->
            val top = 150 + row * 80
            listOfNotNull(
                OcrCoordinateParser.LayoutElement(x, 290, top, 490, top + 28, 0.0),
                y?.let { OcrCoordinateParser.LayoutElement(it, 630, top, 830, top + 28, 0.0) },
            )
        }
        val lines = cells.mapIndexed { row, (x, y) ->
            OcrCoordinateParser.LayoutLine("$x ${y.orEmpty()}", 290, 150 + row * 80, if (y == null) 490 else 830, 178 + row * 80, 0.0)
        }
        val layout = OcrCoordinateParser.Layout(lines.joinToString("\n") { it.text }, lines, elements, 1000, 520)

        val parsed = OcrCoordinateParser.parseDetailed(layout)
        assertEquals(
            listOf("385123.456" to "590234.567", "385140.210" to "590251.934", "385162.778" to "590228.105", "385149.032" to ""),
            parsed.map { it.row.x to it.row.y },
        )
        assertTrue(parsed[1].warnings.containsAll(listOf("Décimales rétablies (3 chiffres)", "Caractère OCR corrigé")))
        assertTrue("Coordonnée manquante" in parsed[3].warnings)
        // Only the three rows with both values count as complete pairs.
        assertEquals(3, OcrCoordinateParser.completePairCount(layout))
    }
}
