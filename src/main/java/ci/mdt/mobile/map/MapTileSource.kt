/*
 * Builds string keys and download URLs for map tiles, sorts HTTP responses into image, missing or
 * retry, and finds coarser tiles that can stand in for an absent one. parents walks up to
 * MAX_PARENT_LEVELS zoom levels, and crop turns each Parent into the pixel rectangle of that
 * parent's image covering the wanted tile.
 */
package ci.mdt.mobile.map

import ci.mdt.mobile.model.MapStyle
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

/**
 * Source et règles de réutilisation des dalles de carte.
 *
 * Une réponse portant l'en-tête blankTile à "true" est traitée comme une dalle
 * absente, quel que soit le code HTTP.
 */
internal object MapTileSource {
    const val MAX_CONCURRENT_REQUESTS = 4
    const val MAX_PARENT_LEVELS = 8
    const val MAX_TILE_BYTES = 2 * 1024 * 1024

    enum class Status { IMAGE, MISSING, RETRY }

    data class Parent(
        val z: Int,
        val x: Int,
        val y: Int,
        val subX: Int,
        val subY: Int,
        val divisor: Int,
    )

    data class Crop(
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
    )

    /**
     * The labels flag wins over style, so label tiles get the same key whatever the base style.
     */
    fun key(style: MapStyle, labels: Boolean, z: Int, x: Int, y: Int): String =
        if (labels) "REFERENCE_SAFE4_1_${z}_${x}_$y"
        else if (style == MapStyle.PLAN) "PLAN_0_${z}_${x}_$y"
        else "IMAGERY_SAFE4_0_${z}_${x}_$y"

    fun url(style: MapStyle, labels: Boolean, z: Int, x: Int, y: Int): String =
        if (labels) {
            "https://server.arcgisonline.com/ArcGIS/rest/services/Reference/World_Boundaries_and_Places/MapServer/tile/$z/$y/$x?blankTile=false"
        } else if (style == MapStyle.PLAN) {
            "https://tile.openstreetmap.org/$z/$x/$y.png"
        } else {
            "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/$z/$y/$x?blankTile=false"
        }

    fun status(code: Int, blankTile: String?): Status = when {
        // Checked first, so a blank-tile header marks even a 200 response as missing.
        blankTile?.trim()?.equals("true", ignoreCase = true) == true -> Status.MISSING
        // 204 lies inside 200..299, so it must be tested before the range.
        code == 404 || code == 410 || code == 204 -> Status.MISSING
        code in 200..299 -> Status.IMAGE
        else -> Status.RETRY
    }

    fun parents(z: Int, x: Int, y: Int): List<Parent> =
        (1..min(MAX_PARENT_LEVELS, (z - 1).coerceAtLeast(0))).map { step ->
            val divisor = 1 shl step
            Parent(z - step, x / divisor, y / divisor, x % divisor, y % divisor, divisor)
        }

    fun crop(parent: Parent, width: Int, height: Int): Crop? {
        if (width <= 0 || height <= 0) return null
        val left = floor(width * parent.subX.toDouble() / parent.divisor)
            .toInt().coerceIn(0, width - 1)
        val top = floor(height * parent.subY.toDouble() / parent.divisor)
            .toInt().coerceIn(0, height - 1)
        val right = ceil(width * (parent.subX + 1.0) / parent.divisor)
            .toInt().coerceIn(left + 1, width)
        val bottom = ceil(height * (parent.subY + 1.0) / parent.divisor)
            .toInt().coerceIn(top + 1, height)
        return Crop(left, top, right, bottom)
    }
}
