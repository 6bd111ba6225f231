/*
 * Rotates or auto-crops a page image. Each operation loads a bitmap through
 * DocumentExporter.documentBitmap, writes any result as a new PNG in outputDir via save, and
 * recycles the loaded bitmap in a finally block. Cropping estimates the background color from the
 * four corners, then counts the sampled pixels that differ from it in each row and column. It
 * keeps the band where those counts pass a threshold, pads it, and widens it toward a 1:√2 ratio.
 * When detection fails or the frame would cover the whole image, the source file itself is
 * returned.
 */
package ci.mdt.mobile.scan

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import java.io.File
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/** Transformations spatiales non destructives : le résultat est écrit dans un nouveau fichier, la source reste intacte. */
object ImageOps {
    fun rotate(source: File, outputDir: File, degrees: Float): File {
        val input = DocumentExporter.documentBitmap(source, 2800)
        return try {
            val matrix = Matrix().apply { postRotate(degrees) }
            // save recycles the rotated bitmap after writing it; the input is recycled in finally.
            val rotated = Bitmap.createBitmap(input, 0, 0, input.width, input.height, matrix, false)
            save(outputDir, rotated, "rot")
        } finally {
            if (!input.isRecycled) input.recycle()
        }
    }

    fun autoCropPaper(source: File, outputDir: File, format: PaperFormat): File {
        val input = DocumentExporter.documentBitmap(source, 2800)
        return try {
            val width = input.width
            val height = input.height
            // Images this small are returned unchanged, and the finally block still recycles the
            // loaded bitmap.
            if (width < 120 || height < 120) return source

            // Le fond est estimé sur les quatre coins.
            val corner = (minOf(width, height) / 45).coerceAtLeast(4)
            val samples = listOf(
                meanRect(input, 0, 0, corner * 2, corner * 2),
                meanRect(input, width - corner * 2, 0, width, corner * 2),
                meanRect(input, 0, height - corner * 2, corner * 2, height),
                meanRect(input, width - corner * 2, height - corner * 2, width, height)
            )
            val bgR = samples.map { it.first }.average()
            val bgG = samples.map { it.second }.average()
            val bgB = samples.map { it.third }.average()

            // For 2000×2800, step = 2800 / 900 = 3, giving stepsX = 667 and stepsY = 934; the
            // ceiling divisions count a last partial step.
            val step = (maxOf(width, height) / 900).coerceAtLeast(1)
            val stepsX = (width + step - 1) / step
            val stepsY = (height + step - 1) / step
            val rowCounts = IntArray(stepsY)
            val colCounts = IntArray(stepsX)
            var y = 0
            var row = 0
            while (y < height) {
                var x = 0
                var col = 0
                while (x < width) {
                    val color = input.getPixel(x, y)
                    // This is the Euclidean RGB distance from the background mean; above 42, the
                    // sample counts for both its row and its column.
                    val delta = kotlin.math.sqrt(
                        (Color.red(color) - bgR).let { it * it } +
                            (Color.green(color) - bgG).let { it * it } +
                            (Color.blue(color) - bgB).let { it * it }
                    )
                    if (delta > 42.0) {
                        rowCounts[row] += 1
                        colCounts[col] += 1
                    }
                    x += step
                    col += 1
                }
                y += step
                row += 1
            }

            // Les lignes et colonnes comptant assez de pixels éloignés du fond délimitent le papier.
            val rowMin = (stepsX * 0.12).toInt().coerceAtLeast(2)
            val colMin = (stepsY * 0.12).toInt().coerceAtLeast(2)
            val top = rowCounts.indexOfFirst { it >= rowMin }
            val bottom = rowCounts.indexOfLast { it >= rowMin }
            val left = colCounts.indexOfFirst { it >= colMin }
            val right = colCounts.indexOfLast { it >= colMin }

            // Sample indices map back to pixels by step; when no row or column passes, that edge
            // falls back to the image border.
            val x0 = if (left >= 0) left * step else 0
            val x1 = if (right >= 0) ((right + 1) * step).coerceAtMost(width) else width
            val y0 = if (top >= 0) top * step else 0
            val y1 = if (bottom >= 0) ((bottom + 1) * step).coerceAtMost(height) else height
            val roiW = x1 - x0
            val roiH = y1 - y0

            // Zone détectée trop petite : le cliché est conservé tel quel.
            if (roiW < width * 0.48 || roiH < height * 0.48 || roiW * roiH < width * height * 0.32) return source

            // The padding is 1/120 of the shorter side, at least 3 pixels, and is clamped to the
            // bitmap.
            val inset = (minOf(width, height) / 120).coerceAtLeast(3)
            var cropLeft = (x0 - inset).coerceAtLeast(0)
            var cropTop = (y0 - inset).coerceAtLeast(0)
            var cropRight = (x1 + inset).coerceAtMost(width)
            var cropBottom = (y1 + inset).coerceAtMost(height)

            // Le cadre est élargi vers le rapport 1:√2, en portrait ou en paysage.
            val target = kotlin.math.sqrt(2.0)
            // Taller frames aim for width/height = 1/√2 ≈ 0.707 and wider ones for √2; only the
            // short dimension grows, split over both sides.
            val normalizedTarget = if (cropBottom - cropTop >= cropRight - cropLeft) 1.0 / target else target
            val currentRatio = (cropRight - cropLeft).toDouble() / (cropBottom - cropTop).toDouble()
            if (currentRatio < normalizedTarget) {
                // For a frame 1000 wide and 1800 tall, the ratio is 0.556 < 0.707, so needed =
                // (1800 × 0.707 − 1000) / 2 ≈ 136 pixels per side. Clamping at the edges can leave
                // the frame short of the target ratio.
                val needed = ((cropBottom - cropTop) * normalizedTarget - (cropRight - cropLeft)) / 2.0
                cropLeft = (cropLeft - needed.toInt()).coerceAtLeast(0)
                cropRight = (cropRight + needed.toInt()).coerceAtMost(width)
            } else {
                val needed = ((cropRight - cropLeft) / normalizedTarget - (cropBottom - cropTop)) / 2.0
                cropTop = (cropTop - needed.toInt()).coerceAtLeast(0)
                cropBottom = (cropBottom + needed.toInt()).coerceAtMost(height)
            }

            // A frame equal to the whole image would only duplicate it, so the source is returned
            // instead.
            if (cropRight - cropLeft < 20 || cropBottom - cropTop < 20 ||
                (cropLeft == 0 && cropTop == 0 && cropRight == width && cropBottom == height)
            ) return source

            val cropped = Bitmap.createBitmap(
                input,
                cropLeft,
                cropTop,
                (cropRight - cropLeft).coerceAtLeast(1),
                (cropBottom - cropTop).coerceAtLeast(1)
            )
            save(outputDir, cropped, "crop_${format.label.lowercase()}")
        } finally {
            if (!input.isRecycled) input.recycle()
        }
    }

    /**
     * Averages RGB over roughly a 12×12 grid of samples, with coordinates clamped into the bitmap;
     * n is kept at least 1, so an empty rectangle yields zeros rather than dividing by zero.
     */
    private fun meanRect(bitmap: Bitmap, left: Int, top: Int, right: Int, bottom: Int): Triple<Double, Double, Double> {
        val stepX = (((right - left) / 12).coerceAtLeast(1))
        val stepY = (((bottom - top) / 12).coerceAtLeast(1))
        var r = 0.0
        var g = 0.0
        var b = 0.0
        var n = 0
        var y = top
        while (y < bottom) {
            var x = left
            while (x < right) {
                val c = bitmap.getPixel(x.coerceIn(0, bitmap.width - 1), y.coerceIn(0, bitmap.height - 1))
                r += Color.red(c).toDouble()
                g += Color.green(c).toDouble()
                b += Color.blue(c).toDouble()
                n += 1
                x += stepX
            }
            y += stepY
        }
        return Triple(r / n.coerceAtLeast(1), g / n.coerceAtLeast(1), b / n.coerceAtLeast(1))
    }

    /**
     * Writes the bitmap as a PNG at quality 100 to a uniquely named file with the given prefix.
     * Any failure, including a failed compress or an empty file, deletes the partial file and
     * rethrows.
     */
    private fun save(directory: File, bitmap: Bitmap, prefix: String): File {
        var output: File? = null
        try {
            directory.mkdirs()
            output = File.createTempFile("${prefix}_", ".png", directory)
            output.outputStream().buffered().use { stream ->
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    "Impossible d'enregistrer l'image traitée."
                }
            }
            require(output.length() > 0) { "L'image traitée est vide." }
            return output
        } catch (failure: Throwable) {
            output?.delete()
            throw failure
        } finally {
            // The bitmap is recycled on every path, so callers must not use it after save returns
            // or throws.
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }
}
