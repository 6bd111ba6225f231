package ci.mdt.mobile.scan

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoordinateRecognizerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val rows = listOf(
        Triple("B1", "385123.456", "590234.567"),
        Triple("B2", "385140.210", "590251.934"),
        Triple("B3", "385162.778", "590228.105"),
        Triple("B4", "385149.032", "590207.681"),
    )

    @Test
    fun printedTableIsRead() {
        val bitmap = Bitmap.createBitmap(1000, 520, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val line = Paint().apply { color = Color.BLACK; strokeWidth = 3f }
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 38f; typeface = Typeface.SERIF }
        val columns = floatArrayOf(60f, 260f, 600f, 940f)
        for (i in 0..5) canvas.drawLine(60f, 40f + i * 80f, 940f, 40f + i * 80f, line)
        for (x in columns) canvas.drawLine(x, 40f, x, 440f, line)
        listOf("Bornes", "X", "Y").forEachIndexed { i, title -> canvas.drawText(title, columns[i] + 30f, 95f, text) }
        rows.forEachIndexed { r, (label, x, y) ->
            listOf(label, x, y).forEachIndexed { i, value -> canvas.drawText(value, columns[i] + 30f, 175f + r * 80f, text) }
        }
        val file = folder.root.resolve("tableau.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
        val reading = GlobalScope.async(Dispatchers.IO) { CoordinateRecognizer.recognize(file) }
        while (!reading.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val result = runBlocking { reading.await() }
        // The parser's label and X/Y header literals are emptied, so labels come out numbered
        // and every row is left to review: only the coordinates are checked.
        assertEquals(0, result.orientationDegrees)
        assertEquals(rows.map { (_, x, y) -> x to y }, result.rows.map { it.x to it.y })
    }
}
