/*
 * Turns survey markers and sketch items into a CadScene with five fixed layers, kept in insertion
 * order by the linked map. Markers are handled first: two or more give one polyline, plus a point
 * and a numbered label per marker. Sketch items follow in list order, each mapped by its type to a
 * line, polyline, point, text or circle. Closed outlines from either source go on LOT in opaque
 * red.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.SketchEntity
import java.util.Locale

object LotSceneBuilder {
    @JvmStatic
    fun buildScene(bornes: List<Borne>, sketch: List<SketchEntity> = emptyList()): CadScene {
        val layers = linkedMapOf(
            "0" to CadLayer("0", AciPalette.color(7), aciColorIndex = 7),
            "LOT" to CadLayer("LOT", AciPalette.color(1), aciColorIndex = 1),
            "MDT_DESSIN" to CadLayer("MDT_DESSIN", AciPalette.color(30), aciColorIndex = 30),
            "MDT_BORNES" to CadLayer("MDT_BORNES", AciPalette.color(4), aciColorIndex = 4),
            "MDT_ANNOTATIONS" to CadLayer("MDT_ANNOTATIONS", AciPalette.color(2), aciColorIndex = 2)
        )
        val entities = mutableListOf<CadEntity>()
        // Opaque red (ARGB)
        val lotBoundaryColor = 0xFFFF0000.toInt()
        if (bornes.size >= 2) {
            val pts = bornes.map { Point2(it.x, it.y) }
            // Two markers make an open segment on MDT_BORNES with no colour of its own; three or
            // more close the lot outline.
            val closed = bornes.size >= 3
            entities.add(
                CadEntity.Polyline(
                    if (closed) "LOT" else "MDT_BORNES",
                    if (closed) lotBoundaryColor else null,
                    "",
                    pts,
                    closed
                )
            )
            val w = bornes.maxOf { it.x } - bornes.minOf { it.x }
            val h = bornes.maxOf { it.y } - bornes.minOf { it.y }
            // Label height scales with the larger extent: a 50 by 20 span gives 50 * 0.012 = 0.6.
            // A span under 1 counts as 1, and the result is floored at 0.15, so a 5 by 3 lot still
            // gets 0.15.
            val th = maxOf(w, h).coerceAtLeast(1.0) * 0.012
            val textHeight = th.coerceAtLeast(0.15)
            for ((i, b) in bornes.withIndex()) {
                val p = Point2(b.x, b.y)
                entities.add(CadEntity.Point("MDT_BORNES", null, "", p))
                // Labels are one-based, so the first marker reads B1.
                entities.add(CadEntity.Text("MDT_BORNES", null, "", p, "B${i + 1}", textHeight))
            }
        }
        for (s in sketch) {
            // Type matching ignores case. Unknown types, and items with too few points, are
            // skipped without error.
            when (s.type.uppercase(Locale.ROOT)) {
                "LINE" -> if (s.points.size >= 2) {
                    entities.add(CadEntity.Line("MDT_DESSIN", null, "", s.points[0], s.points[1]))
                }
                "POLYGON", "POLYLINE" -> if (s.points.size >= 2) {
                    val closed = s.type.equals("POLYGON", true)
                    entities.add(
                        CadEntity.Polyline(
                            if (closed) "LOT" else "MDT_DESSIN",
                            if (closed) lotBoundaryColor else null,
                            "",
                            s.points,
                            closed
                        )
                    )
                }
                "POINT" -> s.points.firstOrNull()?.let {
                    entities.add(CadEntity.Point("MDT_DESSIN", null, "", it))
                }
                "TEXT" -> s.points.firstOrNull()?.let {
                    // Newlines become spaces so the label stays on one line. Annotation height is
                    // fixed at 1.0.
                    entities.add(CadEntity.Text("MDT_ANNOTATIONS", null, "", it, s.text.replace("\n", " "), 1.0))
                }
                "CIRCLE" -> s.points.firstOrNull()?.let {
                    entities.add(CadEntity.Circle("MDT_DESSIN", null, "", it, s.radius))
                }
            }
        }
        return CadScene(layers, entities)
    }
}
