/*
 * Builds a straightened grayscale image, or atlas, of one ruled table in an ARGB bitmap, and maps
 * text boxes found in that atlas back to the source. build takes row rules, either given or
 * detected, and searches for dark, slightly skewed column lines that cross them. It turns each
 * row-by-column quadrilateral into an upright cell of a padded grid and fills each cell by
 * bilinear sampling. The resulting Atlas keeps every Cell's source corners, so restore can later
 * send layout boxes back through the same cells.
 */
package ci.mdt.mobile.scan

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object CoordinateCellAtlas {
    /**
     * x is the line's position at the vertical middle of the row span, slope is the change in x
     * per pixel of y, and hits counts the rows where the line was seen as dark.
     */
    private data class Vertical(val x: Double, val slope: Double, val hits: Int)
    /**
     * corners holds source x,y pairs in the order top-left, top-right, bottom-left, bottom-right,
     * and left/top/right/bottom bound the cell in atlas pixels.
     */
    data class Cell(
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
        val corners: DoubleArray,
    ) {
        /**
         * Atlas points are clamped into the cell before mapping, so points outside land on its
         * edge; with left 20 and right 120, x 70 gives u 0.5.
         */
        fun source(x: Double, y: Double): Pair<Double, Double> {
            val u = ((x - left) / (right - left)).coerceIn(0.0, 1.0)
            val v = ((y - top) / (bottom - top)).coerceIn(0.0, 1.0)
            return bilinear(u, v, 0) to bilinear(u, v, 1)
        }
        /**
         * Offset 0 blends x values and offset 1 blends y values, reading corners at offset, +2, +4
         * and +6.
         */
        private fun bilinear(u: Double, v: Double, offset: Int): Double {
            val top = corners[offset] * (1 - u) + corners[offset + 2] * u
            val bottom = corners[offset + 4] * (1 - u) + corners[offset + 6] * u
            return top * (1 - v) + bottom * v
        }
    }
    data class Atlas(
        val width: Int,
        val height: Int,
        val pixels: IntArray,
        val cells: List<Cell>,
        val sourceWidth: Int,
        val sourceHeight: Int,
    ) {
        /**
         * Output elements use source pixel coordinates, and elements that cannot be placed in one
         * cell are dropped.
         */
        fun restore(layout: OcrCoordinateParser.Layout): OcrCoordinateParser.Layout {
            val elements = layout.elements.mapNotNull { element ->
                val cell = cells.firstOrNull {
                    // Half-open bounds give a center lying on a shared border to just one cell.
                    element.centerX >= it.left && element.centerX < it.right &&
                        element.centerY >= it.top && element.centerY < it.bottom
                } ?: return@mapNotNull null
                // A box reaching more than 4 atlas pixels past its cell spans a gap or a
                // neighbour, and a single cell's mapping cannot place it.
                if (element.left < cell.left - 4 ||
                    element.right > cell.right + 4 ||
                    element.top < cell.top - 4 ||
                    element.bottom > cell.bottom + 4) return@mapNotNull null
                // The mapping is not axis-aligned, so all four corners are mapped and their
                // bounding box is kept.
                val points = listOf(
                    cell.source(element.left.toDouble(), element.top.toDouble()),
                    cell.source(element.right.toDouble(), element.top.toDouble()),
                    cell.source(element.left.toDouble(), element.bottom.toDouble()),
                    cell.source(element.right.toDouble(), element.bottom.toDouble()),
                )
                OcrCoordinateParser.LayoutElement(
                    element.text,
                    points.minOf { it.first }.roundToInt(),
                    points.minOf { it.second }.roundToInt(),
                    points.maxOf { it.first }.roundToInt(),
                    points.maxOf { it.second }.roundToInt(),
                )
            }
            return OcrCoordinateParser.Layout(elements.joinToString(" ") { it.text }, emptyList(), elements, sourceWidth, sourceHeight)
        }
    }

    internal fun build(
        width: Int,
        height: Int,
        pixels: IntArray,
        guideRows: List<CoordinateRuledTable.Rule> = emptyList(),
    ): Atlas? {
        if (width < 80 || height < 35 || width.toLong() * height > 3_000_000L) return null
        // When detection is used, it must find exactly one table, otherwise no atlas is built.
        val rows = guideRows.ifEmpty {
            val tables = CoordinateRuledTable.detect(width, height, pixels, 3)
            if (tables.size != 1) return null
            tables.single().rules
        }
        // At least three rules are needed, which gives at least two row bands.
        if (rows.size < 3) return null
        val rowTop = rows.first().y.roundToInt().coerceIn(0, height - 1)
        // The lower bound keeps span at 1 or more.
        val rowBottom = rows.last().y.roundToInt().coerceIn(rowTop + 1, height)
        val minX = rows.minOf { it.left }
        val maxX = rows.maxOf { it.right }
        // Integer luma with 299/587/114 weights, in the range 0..255.
        val gray = IntArray(pixels.size) { index ->
            val color = pixels[index]
            ((color shr 16 and 0xff) * 299 + (color shr 8 and 0xff) * 587 + (color and 0xff) * 114) / 1000
        }
        // Search for dark column lines at small skews across the ruled rows.
        val verticals = mutableListOf<Vertical>()
        val center = (rowTop + rowBottom) / 2.0
        val span = rowBottom - rowTop
        // This tries 25 slopes from -0.12 to 0.12. Each tilt pivots around the middle row, so a
        // line's x is measured there.
        for (slopeStep in -12..12) {
            val slope = slopeStep * 0.01
            for (x in max(0, minX - 8) until min(width, maxX + 8)) {
                var hits = 0
                for (y in rowTop until rowBottom) {
                    val sx = (x + (y - center) * slope).roundToInt()
                    if (sx !in 0 until width) continue
                    val row = y * width
                    val edge = max(gray[row + max(0, sx - 6)], gray[row + min(width - 1, sx + 6)])
                    // A row counts as a hit when a pixel within 1 of sx is more than 14 darker
                    // than the brighter of the pixels 6 to either side; with that brighter pixel
                    // at 200, a value of 185 counts.
                    if ((-1..1).any { gray[row + (sx + it).coerceIn(0, width - 1)] < edge - 14 })
                        hits++
                }
                // A line must show in at least 90% of rows. Nearby candidates merge, keeping the
                // one with the most hits.
                if (hits >= span * 0.9) {
                    val previous = verticals.indexOfFirst { abs(it.x - x) < max(4.0, width * 0.008) }
                    val value = Vertical(x.toDouble(), slope, hits)
                    if (previous < 0) verticals += value
                    else if (hits > verticals[previous].hits) verticals[previous] = value
                }
            }
        }
        // Upper median of the gaps between rules.
        val spacing = rows.zipWithNext { a, b -> b.y - a.y }.sorted().let { it[it.size / 2] }
        val unique = mutableListOf<Vertical>()
        for (vertical in verticals.sortedBy { it.x }) {
            val previous = unique.lastOrNull()
            // Compares with the last kept line, so a chain of close lines merges into one.
            if (previous != null && vertical.x - previous.x < max(4.0, spacing * 0.4)) {
                if (vertical.hits > unique.last().hits) unique[unique.lastIndex] = vertical
            } else unique += vertical
        }
        // Four to nine lines give three to eight columns.
        if (unique.size !in 4..9 || spacing < 8.0) return null
        // Row height is scaled toward 80 pixels; a spacing of 20 gives scale 4.
        val scale = (80.0 / spacing).coerceIn(0.5, 4.0)
        val cellWidths = unique.zipWithNext { a, b -> ((b.x - a.x) * scale).roundToInt().coerceAtLeast(24) }
        val padding = 20
        val atlasWidth = cellWidths.sum() + padding * (cellWidths.size + 1)
        // Each band is 100 pixels high, and padding adds room at the bottom.
        val atlasHeight = (rows.size - 1) * 100 + padding
        if (atlasWidth.toLong() * atlasHeight > 3_000_000L) return null
        val atlas = IntArray(atlasWidth * atlasHeight) { 0xffffffff.toInt() }
        val cells = mutableListOf<Cell>()
        for (rowIndex in 0 until rows.lastIndex) {
            // Bands thinner than 55% of the median spacing are skipped, and their part of the
            // atlas stays white.
            if (rows[rowIndex + 1].y - rows[rowIndex].y < spacing * 0.55) continue
            var left = padding
            for (columnIndex in cellWidths.indices) {
                // Intersects the column line with the row rule, whose slope is taken about the
                // image's horizontal middle, by solving both line equations for y.
                val sourcePoint = { rule: CoordinateRuledTable.Rule, vertical: Vertical ->
                    val y = (rule.y + (vertical.x - vertical.slope * center - width / 2.0) * rule.slope) /
                        (1.0 - vertical.slope * rule.slope)
                    (vertical.x + (y - center) * vertical.slope) to y
                }
                // Moving the corners inward by at least 1.2 pixels keeps the ruling lines
                // themselves out of the cell.
                val inset = max(1.2, spacing * 0.055)
                fun Pair<Double, Double>.inset(x: Double, y: Double) = first + x * inset to second + y * inset
                val topLeft = sourcePoint(rows[rowIndex], unique[columnIndex]).inset(1.0, 1.0)
                val topRight = sourcePoint(rows[rowIndex], unique[columnIndex + 1]).inset(-1.0, 1.0)
                val bottomLeft = sourcePoint(rows[rowIndex + 1], unique[columnIndex]).inset(1.0, -1.0)
                val bottomRight = sourcePoint(rows[rowIndex + 1], unique[columnIndex + 1]).inset(-1.0, -1.0)
                // Each row band is 100 px high, with the cell below a top gap of `padding`.
                val top = rowIndex * 100
                val cell = Cell(
                    left,
                    padding + top,
                    left + cellWidths[columnIndex],
                    top + 100,
                    doubleArrayOf(
                        topLeft.first, topLeft.second, topRight.first, topRight.second,
                        bottomLeft.first, bottomLeft.second, bottomRight.first, bottomRight.second,
                    ),
                )
                cells += cell
                for (y in cell.top until cell.bottom) for (x in cell.left until cell.right) {
                    // Each pixel is sampled at its center.
                    val (sx, sy) = cell.source(x + 0.5, y + 0.5)
                    val value = sample(width, height, gray, sx, sy)
                    // Copies gray into R, G and B with full alpha.
                    atlas[y * atlasWidth + x] = value or (value shl 16) or (value shl 8) or -16777216
                }
                left += cellWidths[columnIndex] + padding
            }
        }
        return Atlas(atlasWidth, atlasHeight, atlas, cells, width, height)
    }

    /**
     * Coordinates are clamped to the image, and the lower-right neighbour falls back to the edge
     * pixel, so no read goes out of range.
     */
    private fun sample(width: Int, height: Int, gray: IntArray, sx: Double, sy: Double): Int {
        val x = sx.coerceIn(0.0, width - 1.0)
        val y = sy.coerceIn(0.0, height - 1.0)
        val x0 = x.toInt(); val y0 = y.toInt()
        val x1 = min(width - 1, x0 + 1); val y1 = min(height - 1, y0 + 1)
        val fx = x - x0; val fy = y - y0
        val top = gray[y0 * width + x0] * (1 - fx) + gray[y0 * width + x1] * fx
        val bottom = gray[y1 * width + x0] * (1 - fx) + gray[y1 * width + x1] * fx
        return (top * (1 - fy) + bottom * fy).roundToInt()
    }
}
