/*
 * Checks that automatic paper cropping finds a light sheet on a darker photo. The crop is written
 * as a new file in the output folder, at the paper's proportions. When nothing stands out, the
 * source file is handed back and no file is written.
 */
package ci.mdt.mobile.scan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageOpsTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Draws on a 1000 × 1200 canvas and saves the result as a lossless PNG, so pixel values
     * survive the round trip.
     */
    private fun photo(name: String, draw: Canvas.() -> Unit): File {
        val bitmap = Bitmap.createBitmap(1000, 1200, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).draw()
        return folder.root.resolve(name).also { file -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    @Test
    fun autoCropPaperFramesTheSheetAtPaperRatio() {
        val source = photo("table.png") {
            drawColor(Color.rgb(60, 60, 60))
            // The white sheet spans 600 × 900 px on a grey background.
            drawRect(200f, 150f, 800f, 1050f, Paint().apply { color = Color.WHITE })
        }
        val output = folder.newFolder("pages")
        val cropped = ImageOps.autoCropPaper(source, output, PaperFormat.A4)
        assertNotEquals(source, cropped)
        assertTrue(cropped.name.startsWith("crop_a4_") && cropped.parentFile == output)
        // Sheet 600×900 plus an 8 px inset each side, widened towards 1:√2 by 15 px each side.
        val bitmap = BitmapFactory.decodeFile(cropped.path)
        // 646 / 916 ≈ 0.705, close to 1/√2 ≈ 0.707.
        assertEquals(646 to 916, bitmap.width to bitmap.height)
        // (323, 458) is the centre of the crop, which lies inside the sheet.
        assertEquals(Color.WHITE, bitmap.getPixel(323, 458))

        // Nothing stands out from the background: the photo is kept as it is.
        val blank = photo("blank.png") { drawColor(Color.WHITE) }
        assertEquals(blank, ImageOps.autoCropPaper(blank, output, PaperFormat.A4))
        // The blank photo adds no file, so only the first crop is in the folder.
        assertEquals(1, output.list()!!.size)
    }
}
