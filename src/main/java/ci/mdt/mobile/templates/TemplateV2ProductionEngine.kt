package ci.mdt.mobile.templates

import ci.mdt.mobile.model.Point2
import java.util.Locale
import kotlin.math.ceil

object TemplateV2ProductionEngine {
    private const val DT_PREVIEW_TEXT_VISUAL_SCALE = 1.36
    private const val DT_REF_ANGLE_INSET = 0.42
    private const val DT_REF_BORNE_OFFSET = 0.3
    private const val DT_REF_DISTANCE_INSET = 0.11
    private const val PL_REFERENCE_CIRCLE_RADIUS = 195.7577583587
    private const val PL_UNITS_PER_MM = 7.555
    private const val PL_PLAN_FILL_FACTOR = 1.21

    private val PL_PROTECTED_ZONES = listOf(
        Bounds(110274.0, 184458.0, 110470.0, 184507.8),
        Bounds(111637.0, 184370.0, 111704.0, 184507.8),
    )

    private val PL_PHOTO_LEFT_FRAME = Bounds(110272.2253281976, 183048.8510752523, 111023.8217381105, 183520.8926865981)
    private val PL_PHOTO_RIGHT_FRAME = Bounds(111023.8217381105, 183048.8510752523, 111775.4181480234, 183520.8926865981)

    private val DT_PLAN_FRAME = Bounds(1.0, 4.6, 20.05, 15.8)
    private val DT_SITUATION_FRAME = Bounds(1.0, 16.5, 8.0, 22.8)
    private val DT_PLAN_PAPER_CENTER = Point2(10.468, 10.653)
    private val DT_SITUATION_PAPER_CENTER = Point2(4.494, 19.694)

    private val plReferenceDynamicLayers = setOf(
        "LOT_GEOM", "ILOT_GEOM", "LOT_NOM", "ILOT_NOM", "NUMPARCELLE", "DM", "TF", "TF_GEOM", "TF_NOM",
        "SECTION_GEOM", "SECTION_NOM", "PL_LOT_SELECTIONNE", "PL_PHOTOGRAPHIES",
    )

    private val plReferenceDynamicHandles = setOf("154C", "154D", "1566", "1567")

    private val dtDynamicLayers = setOf(
        "LOT", "LOTILOTVOISIN1", "DISTANCE", "ANGLE", "CROISILLON", "RENSEIGNEMENTS_DESSIN_LOT_NOM",
        "RENSEIGNEMENTS_DESSIN_ILOT_NOM", "RENSEIGNEMENTS_DESSIN_DM", "RENSEIGNEMENTS_DESSIN_NUMPARCELLE",
        "RENSEIGNEMENTS_CARROYAGE", "BORNES", "CERCLES_BORNES", "RENSEIGNEMENTS_SITUATION_LOT_NOM",
        "RENSEIGNEMENTS_SITUATION_ILOT_NOM", "RENSEIGNEMENTS_SITUATION_NUMPARCELLE", "RENSEIGNEMENTS_SITUATION_DM",
        "RENSEIGNEMENTS_SITUATION_TF", "LOTILOTVOISIN2", "MDT_CONTOUR", "MDT_COTATIONS", "MDT_ANGLES", "MDT_BORNES",
        "MDT_TEXTES", "MDT_CONTROLE", "MDT_LOCALISATION",
    )

    private val coordinateDataHandles = setOf(
        "4D4", "4D5", "4D6", "4D7", "4D8", "4D9", "4DA", "4DB", "4DC", "4DD", "4DE", "4DF",
        "4E0", "4E1", "4E2", "4E3", "4E4", "4E5", "4E6", "4E7", "4E8", "4E9", "4EA", "4EB",
    )

    fun recommendedDtMainScale(points: List<Point2>, minimum: Int = 500): Int {
        // With fewer than three points there is no area to fit, so the minimum is returned
        // unrounded.
        if (points.size < 3) return minimum
        val bounds = pointsBounds(points)
        val rawWidthMm = bounds.width * 100.0
        val rawHeightMm = bounds.height * 100.0
        // The 0.90 factor fits the drawing into 90% of the frame to leave a margin. For example, a
        // 100-wide extent gives 10000 / (19.05 * 0.90) ≈ 583.3, which rounds up to 600.
        val requiredScale = maxOf(
            maxOf(rawWidthMm / (DT_PLAN_FRAME.width * 0.90), rawHeightMm / (DT_PLAN_FRAME.height * 0.90)),
            minimum.toDouble(),
        )
        return roundScaleUp(requiredScale)
    }

    fun recommendedDtSituationScale(points: List<Point2>, minimum: Int = 5_000): Int {
        if (points.size < 3) return minimum
        val bounds = pointsBounds(points)
        val rawWidthMm = bounds.width * 100.0
        val rawHeightMm = bounds.height * 100.0
        val requiredScale = maxOf(
            maxOf(rawWidthMm / (DT_SITUATION_FRAME.width * 0.90), rawHeightMm / (DT_SITUATION_FRAME.height * 0.90)),
            minimum.toDouble(),
        )
        return roundScaleUp(requiredScale)
    }

    fun recommendedPlScale(points: List<Point2>, minimum: Int = 2_000): Int {
        if (points.size < 3) return minimum
        val bounds = pointsBounds(points)
        val planFrame = Bounds(110283.7, 183532.4, 111763.9, 184508.2)
        val paddedScale = 9_141.55
        // The extent is multiplied by paddedScale before being compared with 90% of the local
        // planFrame.
        val requiredScale = maxOf(
            maxOf(
                (bounds.width * paddedScale) / (planFrame.width * 0.90),
                (bounds.height * paddedScale) / (planFrame.height * 0.90),
            ),
            minimum.toDouble(),
        )
        return roundScaleUp(requiredScale)
    }

    // Rounds up to a step that grows with the scale, then clamps to a sane range.
    private fun roundScaleUp(value: Double): Int {
        // A non-finite or non-positive scale falls back to 500 rather than propagating through
        // ceil.
        if (!value.isFinite() || value <= 0.0) return 500
        val increment = when {
            value <= 5_000.0 -> 50
            value <= 20_000.0 -> 100
            else -> 500
        }
        // For example, 5001 uses the 100 step and gives 5100, and 583.3 uses the 50 step and gives
        // 600.
        return (ceil(value / increment).toInt() * increment).coerceIn(100, 1_000_000)
    }

    private fun signerLine(prefix: String, rawResponsable: String, fallbackName: String): String {
        // A blank name falls back to fallbackName, and internal whitespace runs collapse to single
        // spaces.
        val raw = rawResponsable.trim().ifBlank { fallbackName }.replace(Regex("\\s+"), " ")
        // Locale.ROOT keeps the prefix check independent of the device locale.
        val upper = raw.uppercase(Locale.ROOT)
        return when {
            // Names that already carry a "P/" form are returned as is, so the prefix is never
            // doubled.
            upper.startsWith("P/O") || upper.startsWith("P/") -> raw
            // The "P/" prefix is joined without a space, while every other prefix gets one.
            prefix == "P/" -> "P/$raw"
            else -> "$prefix $raw"
        }
    }
}
