/*
 * Exercises the review of scanned coordinate rows and pages. Each row is normalised, a new row
 * gets the next B label, and blocking messages follow a fixed precedence. A page's rows become the
 * points, area, numbered bornes and polygon sketch of one parcel.
 */
package ci.mdt.mobile.scan

import ci.mdt.mobile.model.ScanRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CoordinateScanBatchTest {
    /**
     * Builds a one-page batch whose rows are labelled B1, B2, … in argument order.
     */
    private fun page(vararg xy: Pair<String, String>, expected: String = "") = CoordinateScanPage(
        id = "p",
        rows = xy.mapIndexed { i, (x, y) -> ScanRow("B${i + 1}", x, y) },
        expectedCountText = expected,
    )

    @Test
    fun rowsAreValidatedLabelledAndBlockedInOrder() {
        // The X value loses its space and its decimal comma, giving 385123.456.
        val validated = CoordinateScanRows.validate(ScanRow("B1", "385 123,456", "590234.567", needsReview = true))
        assertEquals(ScanRow("B1", "385123.456", "590234.567", "", 100, 0, false, true), validated)
        // B8 is the highest B number here, so the next label is B9.
        assertEquals("B9", CoordinateScanRows.nextLabel(listOf(ScanRow("B3"), ScanRow("P07"), ScanRow("B8"))))
        val review = ScanRow("B2", "385140.21", "590251.93", needsReview = true)
        // With one incomplete row and one row awaiting review, only the incomplete count is
        // reported.
        assertEquals(
            "1 ligne(s) incomplète(s) : complétez les coordonnées X/Y ou supprimez la ligne.",
            CoordinateScanRows.blockingMessage(listOf(review, ScanRow("B3", "385140.21")), null),
        )
        assertEquals("1 ligne(s) à vérifier sur l'image puis à valider.", CoordinateScanRows.blockingMessage(listOf(review), null))
        assertEquals(
            "0 points complets pour 3 attendus. Vérifiez les lignes ou ajustez le nombre attendu dans les détails.",
            CoordinateScanRows.blockingMessage(listOf(ScanRow("B1")), 3),
        )
    }

    @Test
    fun pagesGiveAnOpenRingItsAreaAndBornes() {
        // The repeated 1010/2000 row and the closing copy of the first point are dropped. That
        // leaves the four corners of a 10 × 20 rectangle, hence an area of 200.
        val square = page("1000" to "2000", "1010" to "2000", "1010" to "2000", "1010" to "2020", "1000" to "2020", "1000" to "2000")
        val points = CoordinateScanBatch.points(square)
        assertEquals(4, points.size)
        assertEquals(200.0, CoordinateScanBatch.area(points), 1e-9)
        assertNull(CoordinateScanBatch.blockingMessage(listOf(square)))
        val geometry = CoordinateScanBatch.geometry(listOf(square), 30 to true)
        assertEquals(listOf(1, 2, 3, 4), geometry.bornes.map { it.id })
        assertEquals(listOf("POLYGON"), geometry.sketch.map { it.type })

        // Three collinear points enclose no area. A page's messages are prefixed with its 1-based
        // image number.
        val aligned = page("1000" to "2000", "1010" to "2010", "1020" to "2020")
        assertEquals("Image 1 (Saisie manuelle) : le contour est aligné ou de surface nulle.", CoordinateScanBatch.blockingMessage(listOf(aligned)))
        // An expected count of 4 against three complete rows blocks the page, even though the
        // triangle has an area.
        assertEquals(
            "Image 1 (Saisie manuelle) : 3 points complets pour 4 attendus. Vérifiez les lignes ou ajustez le nombre attendu dans les détails.",
            CoordinateScanBatch.blockingMessage(listOf(page("1000" to "2000", "1010" to "2000", "1010" to "2020", expected = "4"))),
        )
    }
}
