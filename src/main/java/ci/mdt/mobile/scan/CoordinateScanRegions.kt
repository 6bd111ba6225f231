/*
 * Splits a page image into scan regions and maps the OCR layout of each scanned crop back into
 * page coordinates. Every Region has outer bounds, which include overlap margins and are what gets
 * cropped, and core bounds, which the grid and divider planners lay edge to edge without gaps.
 * remap keeps only text whose mapped center lies in the region's core, so text read twice in the
 * overlap of neighbouring crops is kept once when their cores do not overlap. plan(layout) prefers
 * panels built from TABLEAU titles and parser table anchors, and falls back to a fixed grid when
 * fewer than two panels are found.
 */
package ci.mdt.mobile.scan

import ci.mdt.mobile.scan.OcrCoordinateParser.LayoutElement
import kotlin.math.ceil
import kotlin.math.roundToInt

object CoordinateScanRegions {
    /**
     * Outer bounds (left, top, right, bottom) may reach past the core by a margin, clamped to the
     * image; core bounds decide which region a point belongs to.
     */
    data class Region(
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
        val coreLeft: Int,
        val coreTop: Int,
        val coreRight: Int,
        val coreBottom: Int,
    ) {
        /**
         * Half-open test, so a point exactly on a shared core edge belongs only to the region on
         * its right or below.
         */
        fun owns(x: Double, y: Double) =
            x >= coreLeft && x < coreRight && y >= coreTop && y < coreBottom
    }

    /**
     * Grid of cells at most 1300 x 650 px with 100 px horizontal and 80 px vertical overlap.
     * Example: width 2000 gives 2 columns with cores 0..1000 and 1000..2000, and outer bounds
     * 0..1100 and 900..2000.
     */
    fun plan(width: Int, height: Int): List<Region> {
        require(width > 0 && height > 0)
        val columns = ceil(width / 1_300.0).toInt()
        val rows = ceil(height / 650.0).toInt()
        return (0 until rows).flatMap { row ->
            (0 until columns).map { column ->
                val coreLeft = column * width / columns
                val coreRight = (column + 1) * width / columns
                val coreTop = row * height / rows
                val coreBottom = (row + 1) * height / rows
                Region(
                    left = maxOf(0, coreLeft - 100),
                    top = maxOf(0, coreTop - 80),
                    right = minOf(width, coreRight + 100),
                    bottom = minOf(height, coreBottom + 80),
                    coreLeft = coreLeft,
                    coreTop = coreTop,
                    coreRight = coreRight,
                    coreBottom = coreBottom,
                )
            }
        }
    }

    /**
     * Same tiling with finer 650 x 520 cells and 110 / 60 px margins.
     */
    fun discoveryPlan(width: Int, height: Int): List<Region> {
        require(width > 0 && height > 0)
        val columns = ceil(width / 650.0).toInt()
        val rows = ceil(height / 520.0).toInt()
        return (0 until rows).flatMap { row ->
            (0 until columns).map { column ->
                val coreLeft = column * width / columns
                val coreRight = (column + 1) * width / columns
                val coreTop = row * height / rows
                val coreBottom = (row + 1) * height / rows
                Region(
                    left = maxOf(0, coreLeft - 110),
                    top = maxOf(0, coreTop - 60),
                    right = minOf(width, coreRight + 110),
                    bottom = minOf(height, coreBottom + 60),
                    coreLeft = coreLeft,
                    coreTop = coreTop,
                    coreRight = coreRight,
                    coreBottom = coreBottom,
                )
            }
        }
    }

    /**
     * Cuts the image into vertical strips at the given x positions, then splits each strip into
     * bands of about 520 px with 60 px vertical overlap and no horizontal overlap.
     */
    fun dividerPlan(width: Int, height: Int, dividers: List<Int>): List<Region> {
        require(width > 0 && height > 0)
        // Dividers at 0, at width or outside the image are dropped, and duplicates are merged, so
        // every strip has a width of at least 1 px.
        val bounds = (listOf(0) + dividers.filter { it in 1 until width }.distinct().sorted() + width)
        // Fewer than three bounds means no usable divider, and the caller gets no regions.
        if (bounds.size < 3) return emptyList()
        return bounds.zipWithNext().flatMap { (left, right) ->
            val rows = ceil(height / 520.0).toInt().coerceAtLeast(1)
            (0 until rows).map { row ->
                val top = row * height / rows
                val bottom = (row + 1) * height / rows
                Region(
                    left = left,
                    top = maxOf(0, top - 60),
                    right = right,
                    bottom = minOf(height, bottom + 60),
                    coreLeft = left,
                    coreTop = top,
                    coreRight = right,
                    coreBottom = bottom,
                )
            }
        }
    }

    /**
     * Locate each TABLEAU title and derive a scan region from its full text
     * line. The next table below a panel marks its lower boundary.
     */
    fun panels(layout: OcrCoordinateParser.Layout, dividers: List<Int> = emptyList()): List<Region> {
        // Rotating positions by the baseline slope lets text on a skewed page still be grouped by
        // line.
        val slope = OcrCoordinateParser.baselineSlope(layout)
        fun baseline(element: LayoutElement) = element.centerY - slope * element.centerX
        // Vertical position of a panel center corrected for the baseline slope
        fun level(center: DoubleArray) = center[1] - slope * center[0]
        // Reading order: top to bottom, then left to right.
        val lines = layout.elements.sortedWith(compareBy(LayoutElement::centerY, LayoutElement::left))
        val centers = lines
            .filter { it.text.uppercase().startsWith("TABLEAU") }
            .map { title ->
                val rawRow = lines.filter {
                    // The row includes the title itself, plus later elements on roughly the same
                    // corrected baseline.
                    kotlin.math.abs(baseline(it) - baseline(title)) < title.height * 0.8 && it.left >= title.left
                }.sortedBy { it.left }
                val row = mutableListOf<LayoutElement>()
                for (element in rawRow) {
                    if (row.isNotEmpty()) {
                        // Stops at a gap wider than three title heights or at the next TABLEAU
                        // title, so two titles on one line give two panels.
                        if (element.left - row.last().right > title.height * 3) break
                        if (element.text.uppercase().startsWith("TABLEAU")) break
                    }
                    row += element
                }
                val right = row.lastOrNull()?.right ?: title.right
                // Each center is [x midway across the title line, title top, title height];
                // anchors from the parser are read with the same layout.
                doubleArrayOf((title.left + right) / 2.0, title.top.toDouble(), title.height.toDouble())
            }
            .distinctBy { (it[0] / 10.0).toInt() to (it[1] / 10.0).toInt() }
        val anchors = OcrCoordinateParser.tableAnchors(layout)
        // A parser anchor is added only if no title center lies near it: horizontally within
        // max(40, 10 x height), and at most max(100, 12 x height) below or one height above.
        val panelCenters = centers + anchors.filterNot { anchor ->
            centers.any {
                val dx = kotlin.math.abs(it[0] - anchor[0])
                val dy = level(anchor) - level(it)
                dx < maxOf(40.0, anchor[2] * 10.0) && dy in (-anchor[2])..maxOf(100.0, anchor[2] * 12.0)
            }
        }
        // With fewer than two panels, plan(layout) falls back to the plain grid.
        if (panelCenters.size < 2) return emptyList()
        fun border(left: DoubleArray, right: DoubleArray): Int {
            val mid = (left[0] + right[0]) / 2.0
            val divider = dividers.minByOrNull { kotlin.math.abs(it - mid) }
            // A divider snaps the border only if it is within 16% of the gap between the centers.
            // Example: centers 400 and 1400 give mid 900 and tolerance 160, so a divider at 1000
            // is used.
            return (if (divider != null && kotlin.math.abs(divider - mid) < (right[0] - left[0]) * 0.16) {
                divider
            } else mid.roundToInt()).coerceIn(0, layout.imageWidth)
        }
        // Panels are ordered by row bucket, then by x, which sets the order of the returned
        // regions.
        return panelCenters.sortedWith(compareBy({ (level(it) / maxOf(20.0, it[2] * 3)).roundToInt() }, { it[0] })).map { center ->
            val sameRow = panelCenters.filter { kotlin.math.abs(level(it) - level(center)) < maxOf(20.0, center[2] * 3) }
            val previous = sameRow.filter { it[0] < center[0] }.maxByOrNull { it[0] }
            val next = sameRow.filter { it[0] > center[0] }.minByOrNull { it[0] }
            // Each side border lies between this panel and its nearest neighbour in the same row;
            // the image edge is used when there is none.
            val left = previous?.let { border(it, center) } ?: 0
            val right = next?.let { border(center, it) } ?: layout.imageWidth
            // The top starts one title height above the title top.
            val top = maxOf(0, (center[1] - center[2]).toInt())
            val below = panelCenters.filter {
                level(it) > level(center) + center[2] * 3 && it[0] > left && it[0] < right
            }
            // The bottom is one height above the top of the nearest panel lower in the same
            // horizontal span, but never above top + 1.
            val bottom = below.minOfOrNull { maxOf(top + 1, (it[1] - it[2]).toInt()) } ?: layout.imageHeight
            // Core equals outer: panels get no overlap margins.
            val region = Region(left, top, right, bottom, left, top, right, bottom)
            region
        }
    }

    fun plan(layout: OcrCoordinateParser.Layout, dividers: List<Int> = emptyList()): List<Region> {
        val panels = panels(layout, dividers)
        // Fallback when no panels are found.
        if (panels.isEmpty()) return plan(layout.imageWidth, layout.imageHeight)
        // Each panel is split into bands of about 520 px; the 60 px overlap is clamped to the
        // panel rather than to the image.
        return panels.flatMap { panel ->
            val rows = (ceil((panel.bottom - panel.top) / 520.0).toInt()).coerceAtLeast(1)
            (0 until rows).map { row ->
                val core = panel.top + (panel.bottom - panel.top) * row / rows
                val coreBottom = panel.top + (panel.bottom - panel.top) * (row + 1) / rows
                Region(
                    panel.left, maxOf(panel.top, core - 60), panel.right, minOf(panel.bottom, coreBottom + 60),
                    panel.left, core, panel.right, coreBottom,
                )
            }
        }
    }

    /**
     * Split each detected column into bands of at most about 520 px with a
     * 60 px vertical overlap. Returns nothing when fewer columns than header
     * pairs were found.
     */
    fun columnPlan(layout: OcrCoordinateParser.Layout): List<Region> {
        // Each entry is read as [left, top, right, bottom].
        val partitions = OcrCoordinateParser.columnBounds(layout)
        // The check is integer division by three: 5 columns with 2 header pairs gives 1 < 2, so
        // the result is empty.
        if (partitions.size / 3 < OcrCoordinateParser.headerPairCount(layout)) return emptyList()
        return partitions.flatMap { column ->
            val left = column[0].toInt().coerceIn(0, layout.imageWidth - 1)
            // Clamping keeps every column at least 1 px wide and tall inside the image.
            val right = column[2].roundToInt().coerceIn(left + 1, layout.imageWidth)
            val top = column[1].toInt().coerceIn(0, layout.imageHeight - 1)
            val bottom = column[3].roundToInt().coerceIn(top + 1, layout.imageHeight)
            val height = bottom - top
            val rows = ceil(height / 520.0).toInt().coerceAtLeast(1)
            (0 until rows).map { row ->
                val core = top + row * height / rows
                val coreBottom = top + (row + 1) * height / rows
                Region(
                    left, maxOf(top, core - 60), right, minOf(bottom, coreBottom + 60),
                    left, core, right, coreBottom,
                )
            }
        }
    }

    /**
     * The layout holds coordinates in the crop's own image, whose size may differ from the region;
     * positions are scaled by region size over layout size and shifted by the region origin.
     */
    fun remap(
        layout: OcrCoordinateParser.Layout,
        region: Region,
        width: Int,
        height: Int,
    ): OcrCoordinateParser.Layout {
        val scaleX = (region.right - region.left).toDouble() / layout.imageWidth
        val scaleY = (region.bottom - region.top).toDouble() / layout.imageHeight
        val elements = layout.elements.filter {
            // Example: a region 900..2000 with a 550 px wide layout gives scaleX 2, so centerX 100
            // maps to 1100, which is inside core 1000..2000 and is kept.
            region.owns(region.left + it.centerX * scaleX, region.top + it.centerY * scaleY)
        }.map { element ->
            OcrCoordinateParser.LayoutElement(
                element.text,
                (region.left + element.left * scaleX).roundToInt(),
                (region.top + element.top * scaleY).roundToInt(),
                (region.left + element.right * scaleX).roundToInt(),
                (region.top + element.bottom * scaleY).roundToInt(),
                element.baselineSlope?.let { it * (scaleY / scaleX) },
            )
        }
        val lines = layout.lines.filter {
            region.owns(region.left + it.centerX * scaleX, region.top + it.centerY * scaleY)
        }.map { line ->
            OcrCoordinateParser.LayoutLine(
                line.text,
                (region.left + line.left * scaleX).roundToInt(),
                (region.top + line.top * scaleY).roundToInt(),
                (region.left + line.right * scaleX).roundToInt(),
                (region.top + line.bottom * scaleY).roundToInt(),
                line.baselineSlope?.let { it * (scaleY / scaleX) },
            )
        }
        // The text is rebuilt only from the kept lines, and width and height become the image size
        // of the returned layout.
        return OcrCoordinateParser.Layout(lines.joinToString("\n") { it.text }, lines, elements, width, height)
    }
}
