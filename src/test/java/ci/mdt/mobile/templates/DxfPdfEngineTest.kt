/*
 * Writes a minimal DXF location plan with one line and one raster image, whose definition points
 * to a PNG beside it. It renders the plan onto an A4-sized canvas. The checks are that the line
 * shows dark on a white page and that the image's pixels land at the expected place.
 */
package ci.mdt.mobile.templates

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DxfPdfEngineTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun plPageDrawsTheDrawingInBlackOnWhiteWithItsRasterPieces() {
        val dir = tmp.newFolder("PL")
        File(dir, "PIECES_PLAN_LOCALISATION").mkdirs()
        // The 4 × 4 red PNG sits at the relative path that the IMAGEDEF names.
        File(dir, "PIECES_PLAN_LOCALISATION/LOGO_DGI.png").outputStream().use {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val dxf = File(dir, "PLAN_LOCALISATION.dxf")
        // Each listed line holds a group code and its value, and splitting at the first space puts
        // them on separate lines. The IMAGE is inserted at (111000, 183500) with 25-unit pixel
        // vectors over 4 × 4 pixels, so it covers 100 × 100 world units. Code 340 links it to the
        // IMAGEDEF with handle 1557.
        dxf.writeText(
            """
            0 SECTION
            2 ENTITIES
            0 LINE
            8 0
            62 7
            10 110500
            20 183100
            11 111500
            21 183100
            0 IMAGE
            5 155C
            8 PL_LOGO_DGI
            10 111000
            20 183500
            11 25
            21 0
            12 0
            22 25
            13 4
            23 4
            340 1557
            0 ENDSEC
            0 SECTION
            2 OBJECTS
            0 IMAGEDEF
            5 1557
            1 PIECES_PLAN_LOCALISATION/LOGO_DGI.png
            0 ENDSEC
            0 EOF
            """.trimIndent().lines().joinToString("\n", postfix = "\n") { it.trim().replaceFirst(' ', '\n') },
        )
        val page = Bitmap.createBitmap(595, 842, Bitmap.Config.ARGB_8888)
        DxfPdfEngine.renderPlPage(ApplicationProvider.getApplicationContext(), dxf, Canvas(page))
        // The fixed PL extent maps world y 183100 to row 581 and the image to x 289..326, y 396..433.
        assertTrue((578..584).any { Color.red(page.getPixel(300, it)) < 200 })
        // (307, 415) lies inside the image's 37-pixel square, which covers 100 world units.
        assertEquals(Color.RED, page.getPixel(307, 415))
        // The corner, far from any entity, stays white.
        assertEquals(Color.WHITE, page.getPixel(20, 20))
    }
}
