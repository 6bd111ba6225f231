/*
 * Decodes a scanned image file in two ways: a downscaled preview of the whole page, and
 * full-resolution crops of regions given in page coordinates. The EXIF orientation is read once
 * when the object is built. Each region is mapped back to source pixels through
 * CoordinateImageTransform, using that orientation plus any extra rotation. Both paths pass their
 * decoded pixels through orient, so the output lines up with the page the user sees. close must be
 * called to release the region decoder.
 */
package ci.mdt.mobile.scan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ExifInterface

import java.io.Closeable
import java.io.File
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

/** Keeps page geometry and region pixels aligned using one geometric transform (including EXIF). */
internal class CoordinateSourceImage(private val file: File) : Closeable {
    /**
     * A missing or unreadable EXIF tag falls back to normal orientation, and values outside the
     * known range are clamped to the nearest bound.
     */
    private val exif: Int = runCatching {
        ExifInterface(file.absolutePath).getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL,
        ).coerceIn(ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_ROTATE_270)
    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    /**
     * Null when the file cannot be opened for region decoding; crop then returns null, while
     * preview still works because it uses BitmapFactory.
     */
    private val decoder: BitmapRegionDecoder? = try {
        BitmapRegionDecoder.newInstance(file.absolutePath)
    } catch (e: Exception) {
        null
    }

    fun preview(): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Image de coordonnées illisible" }
        // For example, a 4000 px long edge gives sample 2, because 4000/2 = 2000 is at least 1400
        // but 4000/4 = 1000 is not.
        var sample = 1
        // Largest power-of-two sample that keeps the long edge at 1400 px or more
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1400) sample *= 2
        val decoded = BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888 },
        ) ?: error("Impossible de décoder la fiche")
        return orient(decoded, CoordinateImageTransform(exif))
    }

    /**
     * The region is in pixels of a page of pageWidth by pageHeight; dividing by these gives
     * fractions that the transform maps to fractions of the source image.
     */
    fun crop(region: CoordinateScanRegions.Region, pageWidth: Int, pageHeight: Int, rotation: Int): Bitmap? {
        val decoder = decoder ?: return null
        val transform = CoordinateImageTransform(exif, rotation)
        // All four corners are mapped because a rotation or flip can move any corner to the
        // extreme; the crop is their bounding box.
        val sourcePoints = listOf(
            region.left to region.top,
            region.right to region.top,
            region.left to region.bottom,
            region.right to region.bottom,
        ).map { (x, y) -> transform.source(x / pageWidth.toDouble(), y / pageHeight.toDouble()) }
        // Floor and ceil widen the box to whole pixels, and the clamps keep it inside the image
        // and at least one pixel wide and high.
        val left = floor(sourcePoints.minOf { it.first } * decoder.width).toInt().coerceIn(0, decoder.width - 1)
        val top = floor(sourcePoints.minOf { it.second } * decoder.height).toInt().coerceIn(0, decoder.height - 1)
        val right = ceil(sourcePoints.maxOf { it.first } * decoder.width).toInt().coerceIn(left + 1, decoder.width)
        val bottom = ceil(sourcePoints.maxOf { it.second } * decoder.height).toInt().coerceIn(top + 1, decoder.height)
        val rectWidth = right - left
        val rectHeight = bottom - top
        // For example, a 5000 by 3000 box gives sample 4, because 5000/2 = 2500 is still above
        // 2200 while 5000/4 = 1250 is not.
        var sample = 1
        // Keep the decoded region's long edge at 2200 px at most
        while (max(rectWidth, rectHeight) / sample > 2200) sample *= 2
        val decoded = decoder.decodeRegion(
            Rect(left, top, right, bottom),
            BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888 },
        ) ?: return null
        return orient(decoded, transform)
    }

    /**
     * Three corners of the source fix an affine map, so setPolyToPoly covers rotations and mirror
     * flips alike. Each corner is placed where transform.page sends it, scaled to the output size.
     */
    private fun orient(source: Bitmap, transform: CoordinateImageTransform): Bitmap {
        val sourceWidth = source.width.toFloat()
        val sourceHeight = source.height.toFloat()
        // Output width and height trade places when the transform turns the image by a quarter
        // turn.
        val oriented = if (transform.swapsAxes) sourceHeight to sourceWidth else sourceWidth to sourceHeight
        val destination = listOf(0.0 to 0.0, 1.0 to 0.0, 0.0 to 1.0).flatMap { (px, py) ->
            transform.page(px, py).let { listOf((it.first * oriented.first).toFloat(), (it.second * oriented.second).toFloat()) }
        }.toFloatArray()
        val matrix = Matrix().apply {
            setPolyToPoly(floatArrayOf(0f, 0f, sourceWidth, 0f, 0f, sourceHeight), 0, destination, 0, 3)
        }
        // The input bitmap is consumed: it is recycled once a separate output exists, or on
        // failure before the error is rethrown. When createBitmap returns the same instance, it is
        // kept.
        return try {
            Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
                .also { if (it != source) source.recycle() }
        } catch (t: Throwable) {
            source.recycle()
            throw t
        }
    }

    override fun close() { decoder?.recycle() }
}
