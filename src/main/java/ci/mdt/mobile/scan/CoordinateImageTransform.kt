/*
 * Maps normalized 0 to 1 coordinates between a source image and the upright page by applying an
 * EXIF orientation code and then an extra rotation of 0, 90, 180 or 270 degrees. source undoes
 * these steps in reverse order, so the two methods are inverses.
 */
package ci.mdt.mobile.scan

class CoordinateImageTransform(private val exif: Int, private val degrees: Int = 0) {
    /**
     * Codes 5 to 8 transpose, as do quarter turns; two swaps cancel, hence xor.
     */
    val swapsAxes = (exif in 5..8) xor (degrees == 90 || degrees == 270)

    init {
        require(exif in 1..8 && degrees in listOf(0, 90, 180, 270))
    }

    fun page(x: Double, y: Double): Pair<Double, Double> {
        var mapped = when (exif) {
            2 -> 1 - x to y
            3 -> 1 - x to 1 - y
            4 -> x to 1 - y
            5 -> y to x
            6 -> 1 - y to x
            7 -> 1 - y to 1 - x
            8 -> y to 1 - x
            else -> x to y
        }
        // For example, 90 maps (0.2, 0.1) to (0.9, 0.2).
        mapped = when (degrees) {
            90 -> 1 - mapped.second to mapped.first
            180 -> 1 - mapped.first to 1 - mapped.second
            270 -> mapped.second to 1 - mapped.first
            else -> mapped
        }
        return mapped
    }

    // Inverse of page: maps oriented page coordinates back to source image coordinates.
    fun source(x: Double, y: Double): Pair<Double, Double> {
        val orientedPage = when (degrees) {
            90 -> y to 1 - x
            180 -> 1 - x to 1 - y
            270 -> 1 - y to x
            else -> x to y
        }
        // With exif 6, page gives (1 - y, x), and this branch restores (x, y).
        return when (exif) {
            2 -> 1 - orientedPage.first to orientedPage.second
            3 -> 1 - orientedPage.first to 1 - orientedPage.second
            4 -> orientedPage.first to 1 - orientedPage.second
            5 -> orientedPage.second to orientedPage.first
            6 -> orientedPage.second to 1 - orientedPage.first
            7 -> 1 - orientedPage.second to 1 - orientedPage.first
            8 -> 1 - orientedPage.second to orientedPage.first
            else -> orientedPage
        }
    }
}
