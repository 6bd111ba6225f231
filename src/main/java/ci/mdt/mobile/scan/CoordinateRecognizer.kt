/*
 * Turns a page of coordinate tables into one consensus result by running ML Kit text recognition
 * several times over differently prepared copies of the image. recognize picks the quarter-turn
 * orientation whose parse scores best, plans regions from table dividers or from a discovery read,
 * and collects each pass's layout in one list for CoordinateConsensus. Costlier passes run only
 * while the consensus has no rows, has rows to review or lacks a header. Every pass prepares its
 * bitmap through enhanced and reads it through read. recognize owns the bitmaps, the recognizer
 * and the source image, and releases them in its finally block.
 */
package ci.mdt.mobile.scan

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.ensureActive

/** On-device OCR of coordinate tables: orientation search, region reads and a consensus of several passes. */
object CoordinateRecognizer {
    /**
     * Before each pass and each region, progress receives a label. Cancellation is checked between
     * passes and regions. Failures propagate after every resource held so far is released.
     */
    suspend fun recognize(file: File, progress: suspend (String) -> Unit = {}): CoordinateConsensus.Result {
        val image = CoordinateSourceImage(file)
        // At this point only the source image exists, so it alone is closed before rethrowing.
        val source = try {
            image.preview()
        } catch (error: Throwable) {
            image.close()
            throw error
        }
        // Client creation sits outside the main try, so on failure the preview and image are
        // released here by hand.
        val recognizer = try {
            TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        } catch (error: Throwable) {
            source.recycle()
            image.close()
            throw error
        }
        // oriented changes only when a rotation is chosen; identity checks in the finally block
        // keep the same bitmap from being recycled twice.
        var oriented = source
        try {
            progress("Lecture du tableau…")
            val upright = readForOrientation(source, recognizer)
            var quarterTurns = 0
            var layout = upright
            // Rotations are tried only when upright has fewer than three complete pairs or no
            // header pair; 5 pairs plus a header skips the search.
            if (OcrCoordinateParser.completePairCount(layout) < 3 ||
                OcrCoordinateParser.headerPairCount(layout) == 0
            ) {
                // The comparison is strict, so ties keep the earlier candidate: upright beats 90,
                // 90 beats 270, 270 beats 180.
                for (turns in intArrayOf(90, 270, 180)) {
                    coroutineContext.ensureActive()
                    progress("Recherche du sens de lecture · ${turns}°")
                    val rotated = rotate(source, turns)
                    try {
                        val candidate = readForOrientation(rotated, recognizer)
                        if (OcrCoordinateParser.qualityScore(candidate) > OcrCoordinateParser.qualityScore(layout)) {
                            layout = candidate
                            quarterTurns = turns
                        }
                    } finally {
                        // Each trial rotation is freed at once, so at most one rotated copy exists
                        // besides the preview.
                        if (rotated !== source) rotated.recycle()
                    }
                }
            }
            // The winning angle is rotated again from the preview instead of keeping the trial
            // copy alive.
            if (quarterTurns != 0) oriented = rotate(source, quarterTurns)
            // From here on source may be recycled, which is why the finally block checks
            // isRecycled first.
            if (oriented !== source) source.recycle()

            // Table dividers give the regions to read; without them the whole page is split for discovery.
            val tableRegions = CoordinateScanRegions.dividerPlan(
                oriented.width,
                oriented.height,
                tableDividers(oriented),
            )
            // Elements with at least five digits give the reference text height that later sets
            // each region's upscale.
            val referenceHeights = layout.elements
                .filter { element -> element.text.count(Char::isDigit) >= 5 }
                .map { element -> element.height }
                .sorted()
            // Median by index size / 2: [12, 14, 20] gives 14, and [10, 12, 14, 20] gives the
            // upper middle 14. With no qualifying element it falls back to 10 px.
            val referenceHeight = referenceHeights.getOrNull(referenceHeights.size / 2)?.toDouble() ?: 10.0
            // The discovery pass reads the divider regions if any, otherwise a generic page split,
            // with no grid cleaning.
            val discoveryLayout = readRegions(
                layout,
                oriented,
                progress,
                image,
                quarterTurns,
                referenceHeight,
                recognizer,
                tableRegions.ifEmpty { CoordinateScanRegions.discoveryPlan(oriented.width, oriented.height) },
                cleanGrid = false,
                "Repérage de tous les tableaux",
            )
            val regions = tableRegions.ifEmpty {
                CoordinateScanRegions.plan(discoveryLayout, pageDividers(oriented))
            }
            // With divider regions, this pass reads at 85% scale, so it differs from the discovery
            // pass over the same regions.
            val firstScale = if (tableRegions.isEmpty()) 1.0 else 0.85
            val screenLayout = readRegions(
                layout, oriented, progress, image, quarterTurns, referenceHeight, recognizer,
                regions, cleanGrid = false, "Lecture des coordonnées", firstScale,
            )
            // The same regions are read again with grid cleaning, giving a second independent
            // reading of each digit.
            val cleanDigitsLayout = readRegions(
                layout, oriented, progress, image, quarterTurns, referenceHeight, recognizer,
                regions, cleanGrid = true, "Contrôle des chiffres",
            )

            coroutineContext.ensureActive()
            progress("Validation des lectures concordantes…")
            // The list is mutable because fallback passes append to it, so each later consensus
            // weighs every earlier pass.
            val layouts = mutableListOf(screenLayout, cleanDigitsLayout, discoveryLayout)
            val quickResult = CoordinateConsensus.build(layouts, quarterTurns)
            // The fast path ends when the consensus has rows, none to review, and a header.
            if (quickResult.rows.isEmpty() || quickResult.reviewRows > 0 || !quickResult.headerDetected) {
                // Column regions are read with ruled borders cleaned; without columns, enhanced photo reads are used.
                val columnRegions = listOf(discoveryLayout, screenLayout, cleanDigitsLayout, layout)
                    .map(CoordinateScanRegions::columnPlan)
                    .maxByOrNull { it.size }
                    .orEmpty()
                // The column plan with the most regions among the four layouts wins. An empty plan
                // switches to enhanced photo passes.
                if (columnRegions.isNotEmpty()) {
                    layouts += readRegions(
                        layout, oriented, progress, image, quarterTurns, referenceHeight, recognizer,
                        columnRegions, cleanGrid = true, "Lecture séparée des colonnes", ruledBorders = true,
                    )
                    layouts += readRegions(
                        layout, oriented, progress, image, quarterTurns, referenceHeight, recognizer,
                        columnRegions, cleanGrid = true, "Contrôle des colonnes", 0.85, ruledBorders = true,
                    )
                } else {
                    layouts += readRegions(
                        layout, oriented, progress, image, quarterTurns, referenceHeight, recognizer,
                        regions, cleanGrid = false, "Lecture renforcée des photos", enhancedPhoto = true,
                    )
                    layouts += readRegions(
                        layout, oriented, progress, image, quarterTurns, referenceHeight, recognizer,
                        regions, cleanGrid = false, "Contrôle de la lecture renforcée", 0.85, enhancedPhoto = true,
                    )
                }
                coroutineContext.ensureActive()
                val reconciled = CoordinateConsensus.build(layouts, quarterTurns)
                // The same three conditions as for the quick result.
                if (reconciled.rows.isNotEmpty() &&
                    reconciled.reviewRows <= 0 &&
                    reconciled.headerDetected
                ) return reconciled

                // Last pass reads the cells guided by the detected ruled lines.
                progress("Repérage des lignes du tableau…")
                // Line detection runs on the oriented page, so its regions and rules share the
                // region reads' coordinates.
                val ruledTables = guidedTables(oriented)
                if (ruledTables.regions.isNotEmpty()) {
                    // Cells are read through an atlas built from the ruled lines, at 1.25 then 1.0
                    // scale. The second read adds noise normalization.
                    layouts += readRegions(
                        layout, oriented, progress, image, quarterTurns, referenceHeight, recognizer,
                        ruledTables.regions, cleanGrid = false, "Lecture guidée par les lignes", 1.25,
                        preserveDarkInk = true, ruledCells = true, guideRules = ruledTables.rules,
                    )
                    layouts += readRegions(
                        layout, oriented, progress, image, quarterTurns, referenceHeight, recognizer,
                        ruledTables.regions, cleanGrid = false, "Contrôle des lignes du tableau", 1.0,
                        preserveDarkInk = true, ruledCells = true, guideRules = ruledTables.rules,
                        cellNoiseSafe = true,
                    )
                    coroutineContext.ensureActive()
                    // This consensus is returned even if it still has review rows or no header.
                    return CoordinateConsensus.build(layouts, quarterTurns)
                }
                return reconciled
            }
            return quickResult
        } finally {
            // Release order: rotated copy, recognizer, source image, then the preview only if it
            // is still alive.
            if (oriented !== source) oriented.recycle()
            recognizer.close()
            image.close()
            if (!source.isRecycled) source.recycle()
        }
    }

    /**
     * Reads each region, remaps its layout into bitmap coordinates, and merges all of them into
     * one layout. The reference layout contributes only header elements that the region reads
     * lack. quarterTurns and the bitmap size let the source image crop the same region at its own
     * resolution.
     */
    private suspend fun readRegions(
        reference: OcrCoordinateParser.Layout,
        bitmap: Bitmap,
        progress: suspend (String) -> Unit,
        image: CoordinateSourceImage,
        quarterTurns: Int,
        referenceHeight: Double,
        recognizer: com.google.mlkit.vision.text.TextRecognizer,
        regions: List<CoordinateScanRegions.Region>,
        cleanGrid: Boolean,
        label: String,
        scaleBias: Double = 1.0,
        enhancedPhoto: Boolean = false,
        ruledBorders: Boolean = false,
        preserveDarkInk: Boolean = false,
        ruledCells: Boolean = false,
        guideRules: List<CoordinateRuledTable.Rule> = emptyList(),
        cellNoiseSafe: Boolean = false,
    ): OcrCoordinateParser.Layout {
        val localLayouts = ArrayList<OcrCoordinateParser.Layout>()
        regions.forEachIndexed { index, region ->
            coroutineContext.ensureActive()
            progress("$label · zone ${index + 1}/${regions.size}")
            // A full-resolution crop is preferred; when crop returns null, the region is cut from
            // bitmap itself.
            val detailedSource = image.crop(region, bitmap.width, bitmap.height, quarterTurns)
            val sourceBitmap = detailedSource ?: bitmap
            val regionRect = if (detailedSource != null) {
                Rect(0, 0, sourceBitmap.width, sourceBitmap.height)
            } else {
                Rect(region.left, region.top, region.right, region.bottom)
            }
            // The ratio carries text height into the read bitmap: a 10 px reference with a crop
            // twice the region height assumes 20 px text. Without a crop the ratio is 1.
            val assumedHeight = referenceHeight * (regionRect.height().toDouble() / (region.bottom - region.top))
            val targetHeight = 32.0
            // Aims text at about 32 px: 32/10 = 3.2, times a 0.85 bias is 2.72. The bias applies
            // after the 1–4 clamp, so 1.0 × 0.85 = 0.85 is raised back to 1.0 below.
            val desiredScale = (targetHeight / assumedHeight).coerceIn(1.0, 4.0) * scaleBias
            // Caps output at 2600 px on the long side and about 3 million pixels: 1000×800 gives
            // min(2.6, 1.94), so 2.72 becomes 1.94. Large rects can push the final scale below 1.
            val memoryScale = minOf(
                2_600.0 / maxOf(regionRect.width(), regionRect.height()),
                sqrt(3_000_000.0 / regionRect.width() / regionRect.height()),
            )
            try {
                // Assumed 10 px text gives 2.8, rounded to 3 and clamped to 3..24.
                val prepared = enhanced(
                    sourceBitmap,
                    regionRect,
                    scale = minOf(maxOf(1.0, desiredScale), memoryScale),
                    cleanGrid = cleanGrid,
                    enhancedPhoto = enhancedPhoto,
                    photoRadius = (assumedHeight * 0.28).roundToInt().coerceIn(3, 24),
                    ruledBorders = ruledBorders,
                    preserveDarkInk = preserveDarkInk,
                )
                try {
                    val localLayout = if (ruledCells) {
                        // Guide rules are converted into this region's prepared-bitmap coordinates
                        // before cell reading.
                        val localRules = CoordinateRuledTable.localRules(
                            bitmap.width,
                            region,
                            guideRules,
                            prepared.width,
                            prepared.height,
                        )
                        readCells(prepared, recognizer, localRules, cellNoiseSafe)
                    } else {
                        read(prepared, recognizer)
                    }
                    localLayouts += CoordinateScanRegions.remap(localLayout, region, bitmap.width, bitmap.height)
                } finally {
                    prepared.recycle()
                }
            } finally {
                detailedSource?.recycle()
            }
        }
        // Header candidates are elements with a header kind, or text starting with TABLEAU
        // (upper-cased with the root locale).
        val headers = reference.elements.filter { element ->
            OcrCoordinateParser.headerKind(element.text) != null ||
                element.text.uppercase(Locale.ROOT).startsWith("TABLEAU")
        }
        // Lines come only from region reads; headers added below join elements but not lines or
        // text.
        val borderedLines = localLayouts.flatMap(OcrCoordinateParser.Layout::lines)
        val borderedElements = localLayouts.flatMap(OcrCoordinateParser.Layout::elements).toMutableList()
        // A header counts as seen if a region element has the same kind (or the same text,
        // ignoring case) and its center is within two header heights on both axes. A 15 px header
        // matches within 30 px.
        headers.forEach { header ->
            val kind = OcrCoordinateParser.headerKind(header.text)
            val alreadySeen = borderedElements.any { other ->
                val sameTitle = if (kind != null) {
                    OcrCoordinateParser.headerKind(other.text) == kind
                } else {
                    other.text.equals(header.text, ignoreCase = true)
                }
                sameTitle &&
                    abs(other.centerX - header.centerX) < header.height * 2 &&
                    abs(other.centerY - header.centerY) < header.height * 2
            }
            if (!alreadySeen) borderedElements += header
        }
        // Dimensions are bitmap's, matching the remapped coordinates rather than any crop.
        return OcrCoordinateParser.Layout(
            text = borderedLines.joinToString("\n") { it.text },
            lines = borderedLines,
            elements = borderedElements,
            imageWidth = bitmap.width,
            imageHeight = bitmap.height,
        )
    }

    /**
     * Escalates through up to three reads: plain page, enhanced full page, then a zoom into the
     * first table region. Each stage returns once it has three complete pairs and a header pair. A
     * later read replaces the kept one only with a strictly higher quality score.
     */
    private suspend fun readForOrientation(
        source: Bitmap,
        recognizer: com.google.mlkit.vision.text.TextRecognizer,
    ): OcrCoordinateParser.Layout {
        val fullPage = read(source, recognizer)
        if (OcrCoordinateParser.completePairCount(fullPage) >= 3 &&
            OcrCoordinateParser.headerPairCount(fullPage) > 0
        ) return fullPage

        val fullRect = Rect(0, 0, source.width, source.height)
        // Same memory cap as region reads, with the enhanced page scaled no higher than 1.5×.
        val memoryScale = minOf(
            2_600.0 / maxOf(source.width, source.height),
            sqrt(3_000_000.0 / source.width / source.height),
        )
        val enhanced = enhanced(
            source,
            fullRect,
            scale = minOf(1.5, memoryScale),
            cleanGrid = false,
            enhancedPhoto = true,
            photoRadius = 8,
            ruledBorders = false,
            preserveDarkInk = false,
        )
        // Remapped from its scaled size through a region whose outer and core bounds both cover
        // the page.
        val enhancedLayout = try {
            CoordinateScanRegions.remap(
                layout = read(enhanced, recognizer),
                region = CoordinateScanRegions.Region(
                    0,
                    0,
                    source.width,
                    source.height,
                    0,
                    0,
                    source.width,
                    source.height,
                ),
                width = source.width,
                height = source.height,
            ).let { candidate ->
                if (OcrCoordinateParser.qualityScore(candidate) > OcrCoordinateParser.qualityScore(fullPage)) {
                    candidate
                } else {
                    fullPage
                }
            }
        } finally {
            enhanced.recycle()
        }
        if (OcrCoordinateParser.completePairCount(enhancedLayout) >= 3 &&
            OcrCoordinateParser.headerPairCount(enhancedLayout) > 0
        ) return enhancedLayout

        // Divider regions come first; ruled-line detection runs only without them. With neither,
        // the enhanced result is returned.
        val dividerRegion = CoordinateScanRegions.dividerPlan(
            source.width,
            source.height,
            tableDividers(source),
        ).firstOrNull()
        val tableRegion = dividerRegion ?: guidedTables(source).regions.firstOrNull() ?: return enhancedLayout
        val rect = Rect(tableRegion.left, tableRegion.top, tableRegion.right, tableRegion.bottom)
        // Also capped at 4×: a 600×400 table gives min(4.33, 7.07, 4.0) = 4.0.
        val regionScale = minOf(
            2_600.0 / maxOf(rect.width(), rect.height()),
            sqrt(3_000_000.0 / rect.width() / rect.height()),
            4.0,
        )
        // Divider tables get grid cleaning; line-detected tables get photo enhancement that keeps
        // dark ink unsmoothed.
        val zoom = enhanced(
            source,
            rect,
            scale = regionScale,
            cleanGrid = dividerRegion != null,
            enhancedPhoto = dividerRegion == null,
            photoRadius = 8,
            ruledBorders = false,
            preserveDarkInk = dividerRegion == null,
        )
        return try {
            val zoomedLayout = CoordinateScanRegions.remap(
                layout = read(zoom, recognizer),
                region = tableRegion,
                width = source.width,
                height = source.height,
            )
            if (OcrCoordinateParser.qualityScore(zoomedLayout) > OcrCoordinateParser.qualityScore(enhancedLayout)) {
                zoomedLayout
            } else {
                enhancedLayout
            }
        } finally {
            zoom.recycle()
        }
    }

    /**
     * Reads cell by cell when the guide rules let an atlas be built, otherwise reads the whole
     * bitmap plainly. The atlas layout passes through atlas.restore before it is returned.
     */
    private suspend fun readCells(
        bitmap: Bitmap,
        recognizer: com.google.mlkit.vision.text.TextRecognizer,
        guideRules: List<CoordinateRuledTable.Rule>,
        cellNoiseSafe: Boolean,
    ): OcrCoordinateParser.Layout {
        val table = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(table, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val atlas = CoordinateCellAtlas.build(bitmap.width, bitmap.height, table, guideRules)
            ?: return read(bitmap, recognizer)
        if (cellNoiseSafe) {
            // Atlas pixels are normalized in place with radius 10, no smoothing and ink gain 1.5.
            CoordinatePhotoClean.normalize(atlas.width, atlas.height, atlas.pixels, 10, false, 1.5)
        }
        val atlasBitmap = Bitmap.createBitmap(
            atlas.pixels,
            atlas.width,
            atlas.height,
            Bitmap.Config.ARGB_8888,
        )
        try {
            return atlas.restore(read(atlasBitmap, recognizer))
        } finally {
            atlasBitmap.recycle()
        }
    }

    /**
     * Detects ruled tables on a copy of at most 1400 px long side and 1.5 million pixels, then
     * scales results back. A 4000×3000 page gives min(1.0, 0.35, 0.354) = 0.35, a 1400×1050 copy,
     * and back factors of 2.857.
     */
    private fun guidedTables(source: Bitmap): GuidedTables {
        val scale = minOf(
            1.0,
            1_400.0 / maxOf(source.width, source.height),
            sqrt(1_500_000.0 / source.width / source.height),
        )
        val detected = if (scale < 1.0) {
            Bitmap.createScaledBitmap(
                source,
                (source.width * scale).roundToInt().coerceAtLeast(1),
                (source.height * scale).roundToInt().coerceAtLeast(1),
                true,
            )
        } else {
            source
        }
        try {
            val table = IntArray(detected.width * detected.height)
            detected.getPixels(table, 0, detected.width, 0, 0, detected.width, detected.height)
            val tables = CoordinateRuledTable.detect(detected.width, detected.height, table)
            val backX = source.width.toDouble() / detected.width
            val backY = source.height.toDouble() / detected.height
            val regions = CoordinateRuledTable.regions(detected.width, detected.height, tables)
                .map { region ->
                    CoordinateScanRegions.Region(
                        (region.left * backX).roundToInt().coerceIn(0, source.width),
                        (region.top * backY).roundToInt().coerceIn(0, source.height),
                        (region.right * backX).roundToInt().coerceIn(0, source.width),
                        (region.bottom * backY).roundToInt().coerceIn(0, source.height),
                        (region.coreLeft * backX).roundToInt().coerceIn(0, source.width),
                        (region.coreTop * backY).roundToInt().coerceIn(0, source.height),
                        (region.coreRight * backX).roundToInt().coerceIn(0, source.width),
                        (region.coreBottom * backY).roundToInt().coerceIn(0, source.height),
                    )
                }
            // Slope is dy/dx, so it is scaled by backY / backX and stays unchanged when both
            // factors are equal. Horizontal ends are rounded; y and slope stay fractional.
            val rules = tables.flatMap(CoordinateRuledTable.Table::rules).map { rule ->
                CoordinateRuledTable.Rule(
                    (rule.left * backX).roundToInt().coerceIn(0, source.width),
                    (rule.right * backX).roundToInt().coerceIn(0, source.width),
                    rule.y * backY,
                    rule.slope * backY / backX,
                    rule.hits,
                )
            }
            return GuidedTables(regions, rules)
        } finally {
            // Only the scaled copy is freed; source stays with the caller.
            if (detected !== source) detected.recycle()
        }
    }

    /**
     * Copies all width × height pixels for the divider search that feeds dividerPlan.
     */
    private fun tableDividers(source: Bitmap): List<Int> {
        val table = IntArray(source.width * source.height)
        source.getPixels(table, 0, source.width, 0, 0, source.width, source.height)
        return CoordinateGridClean.tableDividers(source.width, source.height, table)
    }

    private fun pageDividers(source: Bitmap): List<Int> {
        val table = IntArray(source.width * source.height)
        source.getPixels(table, 0, source.width, 0, 0, source.width, source.height)
        return CoordinateGridClean.pageDividers(source.width, source.height, table)
    }

    /**
     * Returns a new, filtered bitmap; at 90 or 270 degrees width and height swap.
     */
    private fun rotate(source: Bitmap, degrees: Int): Bitmap =
        Bitmap.createBitmap(source, 0, 0, source.width, source.height, Matrix().apply {
            postRotate(degrees.toFloat())
        }, true)

    /**
     * Returns a new grayscale, contrast-raised bitmap of sourceRect times scale, optionally
     * grid-cleaned or photo-normalized. The caller must recycle it. On failure it is recycled here
     * before rethrowing.
     */
    private fun enhanced(
        source: Bitmap,
        sourceRect: Rect,
        scale: Double,
        cleanGrid: Boolean,
        enhancedPhoto: Boolean,
        photoRadius: Int,
        ruledBorders: Boolean,
        preserveDarkInk: Boolean,
    ): Bitmap {
        val output = Bitmap.createBitmap(
            (sourceRect.width() * scale).roundToInt().coerceAtLeast(1),
            (sourceRect.height() * scale).roundToInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        // Saturation 0 makes RGB gray, then each color channel is multiplied by 1.15 minus a
        // constant; alpha passes through.
        val adjustment = ColorMatrix().apply {
            setSaturation(0f)
            postConcat(
                ColorMatrix(
                    floatArrayOf(
                        1.15f, 0f, 0f, 0f, -19.199997f,
                        0f, 1.15f, 0f, 0f, -19.199997f,
                        0f, 0f, 1.15f, 0f, -19.199997f,
                        0f, 0f, 0f, 1f, 0f,
                    )
                )
            )
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            colorFilter = ColorMatrixColorFilter(adjustment)
        }
        try {
            // With no cleaning, the rect is drawn straight through the contrast filter.
            if (!cleanGrid && !enhancedPhoto) {
                Canvas(output).drawBitmap(
                    source,
                    sourceRect,
                    Rect(0, 0, output.width, output.height),
                    paint,
                )
                return output
            }

            // Clean at a memory-bounded analysis size, then scale the cleaned pixels into the output.
            val memoryScale = minOf(1.0, sqrt(2_000_000.0 / sourceRect.width() / sourceRect.height()))
            // Analysis is capped near 2 million pixels: 2000×1500 gives sqrt(2/3) ≈ 0.816,
            // truncated to 1632×1224.
            val analysisWidth = (sourceRect.width() * memoryScale).toInt().coerceAtLeast(1)
            val analysisHeight = (sourceRect.height() * memoryScale).toInt().coerceAtLeast(1)
            val pixels = IntArray(analysisWidth * analysisHeight)
            // A reduced copy is drawn only when shrinking is needed; otherwise pixels are copied
            // straight from the rect.
            if (memoryScale < 1.0) {
                val reduced = Bitmap.createBitmap(
                    analysisWidth,
                    analysisHeight,
                    Bitmap.Config.ARGB_8888,
                )
                try {
                    Canvas(reduced).drawBitmap(
                        source,
                        sourceRect,
                        Rect(0, 0, analysisWidth, analysisHeight),
                        Paint(Paint.FILTER_BITMAP_FLAG),
                    )
                    reduced.getPixels(pixels, 0, analysisWidth, 0, 0, analysisWidth, analysisHeight)
                } finally {
                    reduced.recycle()
                }
            } else {
                source.getPixels(pixels, 0, analysisWidth, sourceRect.left, sourceRect.top, analysisWidth, analysisHeight)
            }
            // Radius follows the analysis scale. preserveDarkInk turns smoothing off and lowers
            // ink gain from 5.0 to 1.5.
            if (enhancedPhoto) {
                CoordinatePhotoClean.normalize(
                    analysisWidth,
                    analysisHeight,
                    pixels,
                    radius = (photoRadius * memoryScale).roundToInt(),
                    smooth = !preserveDarkInk,
                    inkGain = if (preserveDarkInk) 1.5 else 5.0,
                )
            }
            // With photo enhancement, only ruledBorders brings any grid clean; the plain clean
            // runs only without enhancement.
            if (ruledBorders) {
                CoordinateGridClean.cleanRuled(analysisWidth, analysisHeight, pixels)
            } else if (!enhancedPhoto) {
                CoordinateGridClean.clean(analysisWidth, analysisHeight, pixels)
            }
            val cleaned = Bitmap.createBitmap(pixels, analysisWidth, analysisHeight, Bitmap.Config.ARGB_8888)
            try {
                // Cleaned pixels are stretched to output size through the same contrast filter as
                // the fast path.
                Canvas(output).drawBitmap(cleaned, null, Rect(0, 0, output.width, output.height), paint)
            } finally {
                cleaned.recycle()
            }
            return output
        } catch (error: Throwable) {
            output.recycle()
            throw error
        }
    }

    /**
     * Slope dY/dX of the edge from [points] 3 to 2; null when fewer than four points are given
     * or the edge is vertical.
     */
    fun slope(points: Array<Point>?): Double? = if (points == null || points.size < 4) null else {
        // The numerator becomes Double, so nothing truncates: point 3 at (10, 20) and point 2 at
        // (110, 25) give 5 / 100 = 0.05.
        val delta = points[2].x - points[3].x
        if (delta == 0) null else (points[2].y - points[3].y).toDouble() / delta
    }

    private suspend fun read(
        source: Bitmap,
        recognizer: com.google.mlkit.vision.text.TextRecognizer,
    ): OcrCoordinateParser.Layout {
        // suspendCoroutine ignores cancellation while suspended, so cancellation is checked before
        // the task starts.
        coroutineContext.ensureActive()
        return suspendCoroutine { continuation ->
            recognizer.process(InputImage.fromBitmap(source, 0))
                .addOnSuccessListener(SuccessListenerAdapter(ReadSuccessFunction(continuation, source)))
                .addOnFailureListener(ReadFailureListener(continuation))
                .addOnCanceledListener(ReadCancelListener(continuation))
        }
    }

    /**
     * Regions and rules, both already in source-bitmap pixels.
     */
    private data class GuidedTables(
        val regions: List<CoordinateScanRegions.Region>,
        val rules: List<CoordinateRuledTable.Rule>,
    )
}
