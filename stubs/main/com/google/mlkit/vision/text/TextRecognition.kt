// Stand-in for ML Kit on-device text recognition: each image is written to a temporary PNG and
// read by Debian's tesseract (`tesseract IMAGE - -l fra+eng tsv`) on a worker thread; its word,
// line and block rows become the Text that the play-services Task hands to its listeners.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}

class TextRecognizer internal constructor() : Closeable {
    fun process(image: InputImage): Task<Text> {
        val source = image.bitmap
        val bitmap = if (image.rotationDegrees == 0) source else Bitmap.createBitmap(
            source, 0, 0, source.width, source.height, Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }, true,
        )
        // The PNG is written before returning, so the caller may recycle its bitmap afterwards.
        val png = File.createTempFile("ocr", ".png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        if (bitmap !== source) bitmap.recycle()
        val result = TaskCompletionSource<Text>()
        worker.execute {
            try {
                result.setResult(parse(tesseract(png)))
            } catch (error: Exception) {
                result.setException(error)
            } finally {
                png.delete()
            }
        }
        return result.task
    }

    // Each read stands alone: there is nothing to release.
    override fun close() = Unit

    private fun tesseract(png: File): String {
        val builder = ProcessBuilder("tesseract", png.path, "-", "-l", "fra+eng", "tsv")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
        // One OpenMP thread: on a busy machine tesseract's spinning threads make a read take minutes.
        builder.environment()["OMP_THREAD_LIMIT"] = "1"
        val process = builder.start()
        val tsv = process.inputStream.bufferedReader().readText()
        val code = process.waitFor()
        if (code != 0) throw IOException("tesseract a échoué (code $code)")
        return tsv
    }

    // TSV columns: level, page, block, par, line, word, left, top, width, height, conf, text.
    // Level 4 rows give line boxes, level 5 rows give words.
    private fun parse(tsv: String): Text {
        val lineBoxes = HashMap<String, Rect>()
        val words = LinkedHashMap<String, MutableList<Text.Element>>()
        for (row in tsv.lineSequence().drop(1)) {
            val c = row.split('\t', limit = 12)
            if (c.size < 12) continue
            val key = "${c[2]}/${c[3]}/${c[4]}"
            val left = c[6].toInt()
            val top = c[7].toInt()
            val box = Rect(left, top, left + c[8].toInt(), top + c[9].toInt())
            when (c[0]) {
                "4" -> lineBoxes[key] = box
                "5" -> if (c[11].isNotBlank()) {
                    words.getOrPut(key) { ArrayList() } += Text.Element(c[11].trim(), box, corners(box))
                }
            }
        }
        val blocks = words.entries.groupBy({ it.key.substringBefore('/') }) { (key, elements) ->
            Text.Line(elements.joinToString(" ") { it.text }, lineBoxes[key], lineBoxes[key]?.let(::corners), elements)
        }.values.map(Text::TextBlock)
        return Text(blocks.joinToString("\n") { block -> block.lines.joinToString("\n") { it.text } }, blocks)
    }

    // Clockwise from the top-left corner; tesseract boxes are upright.
    private fun corners(box: Rect): Array<Point> = arrayOf(
        Point(box.left, box.top), Point(box.right, box.top), Point(box.right, box.bottom), Point(box.left, box.bottom),
    )

    private companion object {
        val worker = Executors.newCachedThreadPool { task -> Thread(task, "tesseract").apply { isDaemon = true } }
    }
}
