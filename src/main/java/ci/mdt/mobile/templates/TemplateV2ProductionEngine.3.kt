package ci.mdt.mobile.templates

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

class TemplateV2ProductionEngine {

    companion object {
        private val PL_PHOTO_RIGHT_FRAME = Bounds(111023.8217381105, 183048.8510752523, 111775.4181480234, 183520.8926865981)
    }

    private fun preparePlanLogo(context: Context, out: File) {
        val parent = out.parentFile ?: error("Dossier de sortie PL introuvable.")
        val piecesDir = File(parent, "PIECES_PLAN_LOCALISATION")
        piecesDir.mkdirs()
        // Overwrites any existing logo in the shared pieces folder.
        val logo = File(piecesDir, "LOGO_DGI.png")
        context.assets.open("official_templates_v2/pl/pieces/LOGO_DGI_REFERENCE.png").use { input ->
            FileOutputStream(logo).buffered().use { output ->
                input.copyTo(output)
            }
        }
    }

    private fun preparePlanPhoto(source: File, out: File): PreparedPlPhoto {
        val decoded = BitmapFactory.decodeFile(source.absolutePath)
            ?: error("La photo sélectionnée ne peut pas être lue.")
        val oriented = applyExifOrientation(source, decoded)
        // Limit the longest side to 2400 px
        val scale = minOf(1.0, 2400.0 / maxOf(oriented.width, oriented.height))
        val scaled: Bitmap = if (scale < 0.999999) {
            Bitmap.createScaledBitmap(
                oriented,
                maxOf(1, (oriented.width * scale).roundToInt()),
                maxOf(1, (oriented.height * scale).roundToInt()),
                true,
            )
        } else {
            oriented
        }
        val parent = out.parentFile ?: error("Dossier de sortie PL introuvable.")
        val piecesDir = File(parent, "PIECES_PLAN_LOCALISATION")
        piecesDir.mkdirs()
        // The same bitmap is written under both names.
        for (name in listOf("PHOTO_1.png", "PHOTO_2.png")) {
            FileOutputStream(File(piecesDir, name)).buffered().use { output ->
                check(scaled.compress(Bitmap.CompressFormat.PNG, 100, output)) { "Impossible d'écrire $name." }
            }
        }
        // The size is read before recycling. The identity checks keep a shared bitmap from being
        // recycled twice.
        val photo = PreparedPlPhoto(scaled.width, scaled.height)
        if (scaled !== oriented) {
            scaled.recycle()
        }
        if (oriented !== decoded) {
            oriented.recycle()
        }
        decoded.recycle()
        return photo
    }

    private fun applyExifOrientation(source: File, bitmap: Bitmap): Bitmap {
        // A missing or unreadable EXIF tag counts as 1, which returns the bitmap unchanged.
        val orientation = runCatching {
            ExifInterface(source.absolutePath).getAttributeInt("Orientation", 1)
        }.getOrDefault(1)
        // EXIF orientation codes 2..8 describe mirroring and rotation
        val matrix = Matrix()
        when (orientation) {
            2 -> matrix.postScale(-1.0f, 1.0f)
            3 -> matrix.postRotate(180.0f)
            4 -> matrix.postScale(1.0f, -1.0f)
            // postScale runs after the rotation, so 5 and 7 are a rotation followed by a
            // horizontal mirror.
            5 -> {
                matrix.postRotate(90.0f)
                matrix.postScale(-1.0f, 1.0f)
            }
            6 -> matrix.postRotate(90.0f)
            7 -> {
                matrix.postRotate(270.0f)
                matrix.postScale(-1.0f, 1.0f)
            }
            8 -> matrix.postRotate(270.0f)
            else -> return bitmap
        }
        // If the transform fails, the photo is kept unrotated.
        return runCatching {
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }.getOrDefault(bitmap)
    }

    private fun resizePlPhotoRaster(
        raw: String,
        imageHandle: String,
        imageDefHandle: String,
        frame: Bounds,
        pixelW: Int,
        pixelH: Int,
    ): String {
        // Zero sizes would divide by zero in the aspect and pixel-size values.
        require(pixelW > 0 && pixelH > 0) { "Dimensions photo PL invalides." }
        val width = pixelW.toDouble()
        val height = pixelH.toDouble()
        val aspect = width / height
        // Fit the photo inside the frame while keeping its aspect ratio
        var drawHeight = frame.height.coerceAtLeast(1.0)
        var drawWidth = frame.width.coerceAtLeast(1.0)
        // Fits the photo into the frame. Example: a 400 x 300 frame and a 2400 x 1200 photo
        // (aspect 2 >= 1.33) draw at 400 x 200, so each pixel is 400 / 2400 ≈ 0.167 units.
        if (aspect >= drawWidth / drawHeight) {
            drawHeight = drawWidth / aspect
        } else {
            drawWidth = drawHeight * aspect
        }
        // Frames left of the right-hand frame are aligned to their right edge
        val x = if (frame.maxX <= PL_PHOTO_RIGHT_FRAME.minX + 1e-6) frame.maxX - drawWidth else frame.minX
        val y = frame.cy - drawHeight / 2.0
        val imageUpdated = updateDxfSubclassByHandle(
            raw,
            imageHandle,
            "AcDbRasterImage",
            mapOf(
                "10" to x.toString(),
                "20" to y.toString(),
                "11" to (drawWidth / width).toString(),
                "21" to "0.0",
                "12" to "0.0",
                "22" to (drawHeight / height).toString(),
                "13" to width.toString(),
                "23" to height.toString(),
            ),
            mapOf(
                "14" to (width - 0.5).toString(),
                "24" to (height - 0.5).toString(),
            ),
        )
        return updateDxfSubclassByHandle(
            imageUpdated,
            imageDefHandle,
            "AcDbRasterImageDef",
            mapOf("10" to width.toString(), "20" to height.toString()),
        )
    }

    /**
     * Replaces group values inside the [subclass] section of the DXF entity with [handle].
     * [firstOccurrences] targets the first occurrence of each group code, [secondOccurrences] the second.
     */
    private fun updateDxfSubclassByHandle(
        raw: String,
        handle: String,
        subclass: String,
        firstOccurrences: Map<String, String>,
        secondOccurrences: Map<String, String> = emptyMap(),
    ): String {
        // Lines are read as group code/value pairs: even indexes hold codes, odd ones values, and
        // every scan steps by 2 to stay aligned. The result is rejoined with '\n'.
        val lines = raw.normaliseDxf().split('\n').toMutableList()

        var handleIndex = -1
        var index = 0
        while (index + 1 < lines.size) {
            if (lines[index].trim() == "5" && lines[index + 1].trim().equals(handle, ignoreCase = true)) {
                handleIndex = index
                break
            }
            index += 2
        }
        check(handleIndex >= 0) { "HANDLE RasterImage officiel $handle introuvable." }

        // Walk back to the "0" group that opens the entity
        var entityStart = handleIndex
        // Walks back pair by pair, then steps onto the "0" code that opens the entity. If no "0"
        // precedes the handle, the scan stops at the first pairs of the file.
        while (entityStart >= 2 && lines[entityStart - 2].trim() != "0") {
            entityStart -= 2
        }
        if (entityStart >= 2) {
            entityStart -= 2
        }
        // Walk forward to the "0" group that opens the next entity
        var entityEnd = handleIndex + 2
        // entityEnd is the next "0" code, or the end of the text when none follows, so the edits
        // never reach the next entity.
        while (entityEnd + 1 < lines.size && lines[entityEnd].trim() != "0") {
            entityEnd += 2
        }

        var subclassIndex = -1
        index = entityStart + 2
        while (index + 1 < entityEnd) {
            if (lines[index].trim() == "100" && lines[index + 1].trim().equals(subclass, ignoreCase = true)) {
                subclassIndex = index
                break
            }
            index += 2
        }
        check(subclassIndex >= 0) { "Sous-classe $subclass introuvable pour le HANDLE $handle." }

        // Counts every code from the subclass marker to entityEnd, so a repeated code is matched
        // by its position inside the entity.
        val seen = mutableMapOf<String, Int>()
        index = subclassIndex + 2
        while (index + 1 < entityEnd) {
            val code = lines[index].trim()
            val count = (seen[code] ?: 0) + 1
            seen[code] = count
            if (count == 1) {
                firstOccurrences[code]?.let { value -> lines[index + 1] = value }
            }
            if (count == 2) {
                secondOccurrences[code]?.let { value -> lines[index + 1] = value }
            }
            index += 2
        }
        // Checks run after the edits but only on the local copy; when one fails nothing is
        // returned and raw is unchanged.
        for (code in firstOccurrences.keys) {
            check((seen[code] ?: 0) >= 1) { "Groupe DXF $code introuvable dans $subclass / $handle." }
        }
        for (code in secondOccurrences.keys) {
            check((seen[code] ?: 0) >= 2) { "Deuxième groupe DXF $code introuvable dans $subclass / $handle." }
        }
        return lines.joinToString("\n")
    }
}
