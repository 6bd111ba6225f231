/*
 * Detects and erases ruled lines in a row-major packed RGB pixel buffer, indexed y * width + x.
 * All tests rest on dark, a luma threshold, and longest, a gap-tolerant run length. The divider
 * finders only read pixels, while clean and cleanRuled overwrite line pixels in place with -1,
 * which dark treats as light.
 */
package ci.mdt.mobile.scan

object CoordinateGridClean {
    // Longest run of ink, tolerating gaps of up to two pixels.
    private fun longest(size: Int, ink: (Int) -> Boolean): Int {
        var start = 0; var best = 0; var last = -1
        // Run length counts bridged blanks: ink at 0, 1 and 4 gives 5. start moves only at a gap's
        // third blank.
        for (k in 0 until size) if (ink(k)) { best = maxOf(best, k - start + 1); last = k } else if (k - last > 2) start = k + 1
        return best
    }

    fun pageDividers(width: Int, height: Int, pixels: IntArray): List<Int> {
        require(pixels.size == width * height)
        // Keeps columns whose run covers 96% of the height.
        val columns = (0 until width).filter { longest(height) { y -> dark(pixels[y * width + it]) }.toDouble() >= height * 0.96 }
        val groups = mutableListOf<MutableList<Int>>()
        // Columns within 3 pixels of the previous one share a group, so a thick rule yields one
        // divider.
        for (c in columns) if (groups.lastOrNull()?.let { c - it.last() <= 3 } == true) groups.last() += c else groups += mutableListOf(c)
        // The group's middle column is kept (400, 401, 402 gives 401) unless it lies in the outer
        // 3% of the width.
        return groups.map { it[it.size / 2] }.filter { it.toDouble() > width * 0.03 && it.toDouble() < width * 0.97 }
    }

    fun tableDividers(width: Int, height: Int, pixels: IntArray): List<Int> {
        val dividers = pageDividers(width, height, pixels)
        if (dividers.isEmpty()) return emptyList()
        // Counts clusters split by gaps over 3: [10, 11, 20] gives 2, and empty gives 0.
        fun bands(values: List<Int>): Int = values.zipWithNext().count { (a, b) -> b - a > 3 } + if (values.isNotEmpty()) 1 else 0
        // Every panel between the edges and the dividers must look like a grid, or no dividers are
        // returned.
        for ((a, b) in (listOf(0) + dividers + listOf(width)).zipWithNext()) {
            val cellWidth = b - a
            if (cellWidth < 96) return emptyList()
            val innerRight = b - 3
            // Needs 3 bands of vertical rules reaching 55% of the height, skipping 3 pixels at
            // each panel border.
            val vertical = ((a + 3) until innerRight).filter { x -> longest(height) { y -> dark(pixels[y * width + x]) }.toDouble() >= height * 0.55 }
            if (bands(vertical) < 3) return emptyList()
            // Then needs 4 bands of rows inked along 55% of the panel width.
            val horizontal = (0 until height).filter { y -> longest(cellWidth) { x -> dark(pixels[y * width + a + x]) }.toDouble() >= cellWidth * 0.55 }
            if (bands(horizontal) >= 4) continue
            return emptyList()
        }
        return dividers
    }

    fun clean(width: Int, height: Int, pixels: IntArray) {
        require(pixels.size == width * height)
        // The line threshold is 55% of the length with a 45-pixel floor: width 60 needs 45, and
        // width 1000 needs 550.
        val rows = BooleanArray(height) { y -> longest(width) { x -> dark(pixels[y * width + x]) }.toDouble() >= maxOf(45.0, width * 0.55) }
        val columns = BooleanArray(width) { x -> longest(height) { y -> dark(pixels[y * width + x]) }.toDouble() >= maxOf(45.0, height * 0.55) }
        for (y in 0 until height) for (x in 0 until width) if (rows[y] || y > 0 && rows[y - 1] || y + 1 < height && rows[y + 1] || columns[x] || x > 0 && columns[x - 1] || x + 1 < width && columns[x + 1]) pixels[y * width + x] = -1
    }

    // Erases long, dense straight lines (horizontal and vertical, slightly skewed
    // ones included) together with a one-pixel halo around them.
    fun cleanRuled(width: Int, height: Int, pixels: IntArray) {
        require(width > 0 && height > 0 && pixels.size.toLong() == width.toLong() * height)
        val ink = BooleanArray(pixels.size) { index -> dark(pixels[index]) }
        val remove = BooleanArray(pixels.size)

        fun trace(horizontal: Boolean) {
            val span = if (horizontal) width else height
            val lines = if (horizontal) height else width
            // Shortest run of ink that counts as a ruled line.
            val minimum = maxOf(45, (span * 0.25).toInt())
            // Only spans under 45 pixels end here, since the floor then exceeds the span.
            if (span < minimum) return

            // Try slopes of up to 0.045 in either direction so slightly skewed rules
            // are still traced.
            val steps = kotlin.math.ceil(0.045 / minOf(0.015, 2.0 / minimum)).toInt().coerceAtMost(6)
            // For minimum 400 the cap of 6 applies, giving step 0.0075 and 13 slopes.
            val step = 0.045 / steps

            for (numerator in -steps..steps) {
                val slope = numerator * step
                // Shifts centre on the middle: span 1000 with slope 0.03 moves position 0 by -15
                // and position 999 by 15.
                val shift = IntArray(span) { position -> kotlin.math.round((position - span / 2) * slope).toInt() }
                val allowance = shift.maxOf { kotlin.math.abs(it) }
                // Offsets reach past both edges by the largest shift, so tilted paths that enter
                // partway are still scanned.
                for (offset in -allowance until lines + allowance) {
                    var start = -1; var end = -1; var marked = 0
                    fun flush() {
                        // Mark the run if it is long enough and mostly ink.
                        if (start >= 0 && end - start + 1 >= minimum && marked.toDouble() >= (end - start + 1) * 0.85) {
                            // Blanks inside the run are marked too.
                            for (position in start..end) {
                                val line = offset + shift[position]
                                if (line !in 0 until lines) continue
                                val index = if (horizontal) line * width + position else position * width + line
                                remove[index] = true
                            }
                        }
                        start = -1; end = -1; marked = 0
                    }
                    for (position in 0 until span) {
                        val line = offset + shift[position]
                        if (line in 0 until lines) {
                            val index = if (horizontal) line * width + position else position * width + line
                            if (ink[index]) {
                                if (start < 0) start = position
                                end = position; marked++
                                continue
                            }
                        }
                        // Off-image positions act as blanks, and the third blank after the last
                        // ink closes the run.
                        if (start >= 0 && position - end > 2) flush()
                    }
                    flush()
                }
            }
        }

        trace(true)
        trace(false)
        for (y in 0 until height) for (x in 0 until width) {
            val index = y * width + x
            // Include a one-pixel halo around traced lines.
            if (remove[index] ||
                x > 0 && remove[index - 1] ||
                x + 1 < width && remove[index + 1] ||
                y > 0 && remove[index - width] ||
                y + 1 < height && remove[index + width]
            ) pixels[index] = -1
        }
    }

    /**
     * Uses Rec. 601 luma weights times 1000, so luma below 150 of 255 counts as ink; alpha is
     * ignored.
     */
    private fun dark(color: Int): Boolean =
        ((color ushr 16) and 255) * 299 + ((color ushr 8) and 255) * 587 + (color and 255) * 114 < 150_000
}
