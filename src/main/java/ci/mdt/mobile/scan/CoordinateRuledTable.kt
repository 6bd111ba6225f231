/*
 * Finds ruled tables in a packed RGB pixel image and turns them into scan regions. detect converts
 * the image to gray and marks pixels darker than their local mean. It then sweeps slightly tilted
 * scan lines to collect long, dense dark runs as Rules, groups those rules into stacks, and keeps
 * stacks whose spacing is regular as Tables. regions cuts each Table into vertical chunks of up to
 * six rule intervals, and localRules maps page rules into a region's resized coordinate space. The
 * object holds no state; regions and localRules work on rules that detect produced.
 */
package ci.mdt.mobile.scan

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

internal object CoordinateRuledTable {
    /**
     * One near-horizontal line covering columns left until right: y is its height at the image's
     * centre column, slope is the change in y per column, and hits counts dark pixels on it.
     */
    data class Rule(
        val left: Int,
        val right: Int,
        val y: Double,
        val slope: Double,
        val hits: Int,
    ) {
        val span: Int get() = right - left
        /**
         * Example: width 1000, y 200, slope 0.01, x 700 gives 200 + 200 * 0.01 = 202.
         */
        fun at(x: Double, width: Int): Double = y + (x - width / 2.0) * slope
    }

    data class Table(val rules: List<Rule>)

    fun detect(width: Int, height: Int, pixels: IntArray, minimumRules: Int = 7): List<Table> {
        /**
         * The product is taken in Long so a mismatched pixel array cannot pass through Int
         * overflow.
         */
        require(width > 0 && height > 0 && pixels.size.toLong() == width.toLong() * height)
        require(width <= 3000 && height <= 3000)
        val gray = IntArray(pixels.size) { index ->
            val color = pixels[index]
            // Alpha is ignored; gray uses the 299/587/114 luma weights in integer arithmetic.
            val red = color ushr 16 and 255
            val green = color ushr 8 and 255
            val blue = color and 255
            (red * 299 + green * 587 + blue * 114) / 1000
        }
        // Summed-area table of the gray image for fast local averages.
        val integral = LongArray((width + 1) * (height + 1))
        for (y in 0 until height) {
            var row = 0L
            for (x in 0 until width) {
                row += gray[y * width + x]
                // Each cell adds the cell above to the running row sum; the extra zero row and
                // column let rectangle sums skip edge checks.
                integral[(y + 1) * (width + 1) + x + 1] =
                    integral[y * (width + 1) + x + 1] + row
            }
        }
        // A pixel is dark when it is clearly below the average of its neighbourhood.
        val mask = BooleanArray(pixels.size)
        val radius = 12
        for (y in 0 until height) {
            for (x in 0 until width) {
                val left = maxOf(0, x - radius)
                val top = maxOf(0, y - radius)
                // The window is clipped to the image, with right and bottom exclusive, so edge
                // pixels average only in-image neighbours.
                val right = minOf(width, x + radius + 1)
                val bottom = minOf(height, y + radius + 1)
                val sum = integral[bottom * (width + 1) + right] -
                    integral[top * (width + 1) + right] -
                    integral[bottom * (width + 1) + left] +
                    integral[top * (width + 1) + left]
                // Integer division by the clipped area; for example, average 180 marks gray below
                // 166 as dark.
                val average = sum / ((right - left) * (bottom - top))
                mask[y * width + x] = gray[y * width + x] < average - 14
            }
        }

        // Sweep slightly tilted scan lines and collect long, dense dark runs as rules.
        val minSpan = maxOf(55, (width * 0.1).toInt())
        val rules = mutableListOf<Rule>()
        /**
         * Neighbouring slopes move a minSpan run's end by at most 1.5 px; minSpan 100 gives step
         * 0.0125 and slopeLimit 8, so 17 slopes cover about ±0.1.
         */
        val slopeStep = minOf(0.0125, 1.5 / minSpan.toDouble())
        val slopeLimit = ceil(0.1 / slopeStep).toInt()
        for (slopeIndex in -slopeLimit..slopeLimit) {
            val slope = slopeIndex * slopeStep
            // Offsets are widened by reach so tilted lines crossing the top or bottom edge are
            // still swept.
            val deviation = IntArray(width) { x -> ((x - width / 2.0) * slope).roundToInt() }
            val reach = deviation.maxOf { abs(it) }
            for (offset in -reach until height + reach) {
                var start = -1
                var end = -1
                var hits = 0
                fun finish() {
                    // A run counts only if it spans minSpan columns and at least 86% of them are
                    // dark; gap pixels add length but not hits, so a 100-column run needs 86 hits.
                    if (start >= 0 && end - start + 1 >= minSpan && hits >= (end - start + 1) * 0.86) {
                        val candidate = Rule(start, end + 1, offset.toDouble(), slope, hits)
                        val probe = (candidate.left + candidate.right) / 2.0
                        // The same line is found at nearby offsets and slopes; a candidate that
                        // overlaps by 75% and lies within 3.5 px at its midpoint replaces the
                        // earlier match only if it has more hits.
                        val old = rules.indexOfLast { previous ->
                            val common = minOf(previous.right, candidate.right) - maxOf(previous.left, candidate.left)
                            common >= minOf(previous.span, candidate.span) * 0.75 &&
                                abs(previous.at(probe, width) - candidate.at(probe, width)) < 3.5
                        }
                        if (old < 0) {
                            rules += candidate
                        } else if (candidate.hits > rules[old].hits) {
                            rules[old] = candidate
                        }
                    }
                    start = -1
                    end = -1
                    hits = 0
                }
                for (x in 0 until width) {
                    val y = offset + deviation[x]
                    if (y in 0 until height && mask[y * width + x]) {
                        if (start < 0) start = x
                        end = x
                        hits += 1
                    } else if (start >= 0 && x - end > 2) {
                        finish()
                    }
                }
                // Closes a run that reaches the last column.
                finish()
            }
        }

        val groups = mutableListOf<MutableList<Rule>>()
        /**
         * Greedy grouping in y order: a rule joins the nearest group whose last rule overlaps it
         * by 72% and lies 4 to max(45, 18% of span) px above it; a span of 400 allows up to 72 px.
         */
        for (rule in rules.sortedBy { it.y }) {
            val target = groups.filter { group ->
                val previous = group.last()
                val common = minOf(previous.right, rule.right) - maxOf(previous.left, rule.left)
                common >= minOf(previous.span, rule.span) * 0.72 &&
                    rule.y - previous.y in 4.0..maxOf(45.0, previous.span * 0.18)
            }.minByOrNull { abs(it.last().y - rule.y) }
            if (target == null) groups += mutableListOf(rule) else target += rule
        }
        var merged = true
        /**
         * The scan restarts after every merge because removeAt shifts the indices; it stops once a
         * full pass merges nothing.
         */
        while (merged) {
            merged = false
            for (leftIndex in groups.indices) {
                for (rightIndex in leftIndex + 1 until groups.size) {
                    val left = groups[leftIndex]
                    val right = groups[rightIndex]
                    val leftBox = Triple(left.minOf { it.left }, left.maxOf { it.right }, left)
                    val rightBox = Triple(right.minOf { it.left }, right.maxOf { it.right }, right)
                    val common = minOf(leftBox.second, rightBox.second) - maxOf(leftBox.first, rightBox.first)
                    val widthSimilar = common >= minOf(leftBox.second - leftBox.first, rightBox.second - rightBox.first) * 0.65
                    // Groups are kept sorted by y, so this is the gap between them; it is negative
                    // when they interleave, which still allows a merge.
                    val verticalGap = maxOf(left.first().y, right.first().y) - minOf(left.last().y, right.last().y)
                    if (widthSimilar && verticalGap < 35.0) {
                        left += right
                        if (left.size > 1) left.sortBy { it.y }
                        groups.removeAt(rightIndex)
                        merged = true
                        break
                    }
                }
                if (merged) break
            }
        }
        return groups.mapNotNull { group ->
            val spans = group.map { it.span }.sorted()
            // Rules shorter than 65% of the 85th-percentile span are dropped; with 10 rules, the
            // span at sorted index 8 sets the floor.
            val floor = spans[minOf((spans.size * 0.85).toInt(), spans.lastIndex)].toDouble() * 0.65
            val frameRules = group.filter { it.span >= floor }
                .sortedBy { it.y }
                .fold(mutableListOf<Rule>()) { kept, rule ->
                    val previous = kept.lastOrNull()
                    // Rules within 4 px of each other collapse to the longest.
                    if (previous == null || abs(previous.y - rule.y) >= 4.0) {
                        kept += rule
                    } else if (rule.span > kept.last().span) {
                        kept[kept.lastIndex] = rule
                    }
                    kept
                }
            // At least three rules are always required, whatever minimumRules is.
            if (frameRules.size < maxOf(minimumRules, 3)) return@mapNotNull null
            // Keep only groups whose rule spacing is mostly regular.
            val gaps = frameRules.zipWithNext { left, right -> right.y - left.y }
            // Upper median of the gaps; with median 30, gaps from 13.5 to 66 count as regular, and
            // 70% of the gaps must be regular.
            val median = gaps.sorted()[gaps.size / 2]
            if (median < 5.0) return@mapNotNull null
            val regular = gaps.count { it <= median * 2.2 && it >= median * 0.45 }
            if (regular < gaps.size * 0.7) return@mapNotNull null
            Table(frameRules.toList())
        }
    }

    fun localRules(
        pageWidth: Int,
        region: CoordinateScanRegions.Region,
        rules: List<Rule>,
        width: Int,
        height: Int,
    ): List<Rule> {
        // Factors that stretch the region's page box to the target width × height.
        val scaleX = width.toDouble() / (region.right - region.left)
        val scaleY = height.toDouble() / (region.bottom - region.top)
        val probe = (region.left + region.right) / 2.0
        // A rule is kept when its height at the region's centre lies inside the region and it
        // overlaps the region by 60% of the shorter extent.
        return rules.filter { rule ->
            val y = rule.at(probe, pageWidth)
            y in region.top.toDouble()..region.bottom.toDouble() &&
                minOf(rule.right, region.right) - maxOf(rule.left, region.left) >=
                minOf(rule.span, region.right - region.left) * 0.6
        }.map { rule ->
            Rule(
                ((rule.left - region.left) * scaleX).roundToInt().coerceIn(0, width),
                ((rule.right - region.left) * scaleX).roundToInt().coerceIn(0, width),
                (rule.at(probe, pageWidth) - region.top) * scaleY,
                rule.slope * scaleY / scaleX,
                rule.hits,
            )
        }.sortedBy { it.y }
    }

    fun regions(width: Int, height: Int, tables: List<Table>): List<CoordinateScanRegions.Region> = tables.flatMap { table ->
        val rules = table.rules
        // Horizontal bounds are padded by 8 px and shared by every chunk of the table.
        val left = maxOf(0, rules.minOf { it.left } - 8)
        val right = minOf(width, rules.maxOf { it.right } + 8)
        // Each region covers up to six rule intervals.
        val chunks = ceil((rules.size - 1) / 6.0).toInt()
        (0 until chunks).map { chunk ->
            val firstSegment = chunk * 6
            // With 14 rules there are 13 intervals and 3 chunks, over rules 0–6, 6–12 and 12–13;
            // neighbouring chunks share a boundary rule.
            val lastSegment = minOf(rules.lastIndex, (chunk + 1) * 6)
            // The first chunk starts 12 px above the higher end of the first rule; later chunks
            // start at their boundary rule's centre y.
            val top = if (chunk == 0) {
                maxOf(0, rules.first().let { rule -> floor(minOf(rule.at(left.toDouble(), width), rule.at(right.toDouble(), width))).toInt() - 12 })
            } else rules[firstSegment].y.roundToInt().coerceIn(0, height - 1)
            val bottom = if (chunk == chunks - 1) {
                minOf(height, rules.last().let { rule -> ceil(maxOf(rule.at(left.toDouble(), width), rule.at(right.toDouble(), width))).toInt() + 12 })
            } else rules[lastSegment].y.roundToInt().coerceIn(top + 1, height)
            // The visible range reaches 8 px past the neighbouring rule outside the chunk, so
            // adjacent visible ranges overlap while the core bounds meet exactly.
            val visibleTop = maxOf(0, minOf(
                top,
                rules[maxOf(0, firstSegment - 1)].let { rule -> floor(minOf(rule.at(left.toDouble(), width), rule.at(right.toDouble(), width))).toInt() - 8 },
            ))
            val visibleBottom = minOf(height, maxOf(
                bottom,
                rules[minOf(rules.lastIndex, lastSegment + 1)].let { rule -> ceil(maxOf(rule.at(left.toDouble(), width), rule.at(right.toDouble(), width))).toInt() + 8 },
            ))
            // Arguments: the visible box comes first, then the core box with the same left and
            // right.
            CoordinateScanRegions.Region(left, visibleTop, right, visibleBottom, left, top, right, bottom)
        }
    }
}
