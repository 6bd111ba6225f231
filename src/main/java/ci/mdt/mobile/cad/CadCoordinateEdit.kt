/*
 * Edits single vertex coordinates of CAD scene entities and sketch entities. points lists the
 * editable vertices, without the repeated closing vertex of a closed path, and parse turns typed
 * text into a finite number. move rewrites one vertex, and replace puts the edited entity into a
 * new scene. selectedLot and scanBornes then carry the same edit over to the selected lot and to
 * the scanned bornes.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.SelectedLotData
import ci.mdt.mobile.model.SketchEntity
import kotlin.math.abs

object CadCoordinateEdit {
    sealed interface Target {
        data class Scene(val index: Int, val entity: CadEntity) : Target
        data class Sketch(val entity: SketchEntity) : Target
    }

    /**
     * Circles and arcs expose only their centre, so an edit moves the shape without changing its
     * radius. A closed square polyline gives four editable vertices, not five.
     */
    fun points(entity: CadEntity): List<Point2> = when (entity) {
        is CadEntity.Line -> listOf(entity.a, entity.b)
        is CadEntity.Polyline -> entity.points.distinctClosure()
        is CadEntity.Point -> listOf(entity.p)
        is CadEntity.Text -> listOf(entity.p)
        is CadEntity.Circle -> listOf(entity.c)
        is CadEntity.Arc -> listOf(entity.c)
        is CadEntity.ConstructionLine -> listOf(entity.origin)
    }

    fun points(target: Target): List<Point2> = when (target) {
        is Target.Scene -> points(target.entity)
        is Target.Sketch -> target.entity.points.distinctClosure()
    }

    /**
     * Text such as "1 234,5" becomes 1234.5, because ordinary, non-breaking and narrow no-break
     * spaces are removed and the comma becomes a dot. NaN and infinity give null.
     */
    fun parse(value: String): Double? = value.trim()
        .replace(Regex("[\\s\\u00a0\\u202f]"), "")
        .replace(',', '.')
        .toDoubleOrNull()
        ?.takeIf(Double::isFinite)

    private fun same(a: Point2, b: Point2): Boolean = abs(a.x - b.x) <= 1e-9 && abs(a.y - b.y) <= 1e-9

    // Drops the repeated closing vertex of a closed path.
    private fun List<Point2>.distinctClosure(): List<Point2> =
        if (size > 2 && same(first(), last())) dropLast(1) else this

    fun move(points: List<Point2>, index: Int, value: Point2): List<Point2> {
        require(value.x.isFinite() && value.y.isFinite()) { "Coordonnées X/Y invalides" }
        // Only distinct vertices can be addressed, so a closed five-point list accepts indices 0
        // to 3.
        require(index in points.indices && index < points.distinctClosure().size) { "Sommet absent" }
        return buildList(points.size) {
            for (i in points.indices) {
                // When the first vertex of a closed path moves, its closing duplicate moves with
                // it, so [A,B,C,A] with index 0 and value P becomes [P,B,C,P].
                val closureDuplicate = index == 0 && i == points.lastIndex && points.size > 2 && same(points.first(), points[i])
                add(if (i == index || closureDuplicate) value else points[i])
            }
        }
    }

    fun move(entity: CadEntity, index: Int, value: Point2): CadEntity {
        // For a Line, index 0 edits a and index 1 edits b.
        require(index in points(entity).indices && value.x.isFinite() && value.y.isFinite()) { "Coordonnées ou sommet invalides" }
        return when (entity) {
            is CadEntity.Line -> if (index == 0) entity.copy(a = value) else entity.copy(b = value)
            is CadEntity.Polyline -> entity.copy(points = move(entity.points, index, value))
            is CadEntity.Point -> entity.copy(p = value)
            is CadEntity.Text -> entity.copy(p = value)
            is CadEntity.Circle -> entity.copy(c = value)
            is CadEntity.Arc -> entity.copy(c = value)
            is CadEntity.ConstructionLine -> entity.copy(origin = value)
        }
    }

    fun replace(source: CadScene, index: Int, expected: CadEntity, replacement: CadEntity): CadScene {
        // A stale selection or an out-of-range index fails here, because the entity must still
        // equal the one that was edited.
        require(source.entities.getOrNull(index) == expected) { "La sélection a changé ; sélectionnez de nouveau l'objet" }
        // A layer missing from the map counts as unlocked.
        val layer = source.layers[expected.layer]
        require(layer == null || !layer.locked) { "Le calque est verrouillé" }
        val entities = source.entities.toMutableList().also { it[index] = replacement }
        return CadScene(source.layers.toMutableMap(), entities, source.linetypes.toMutableMap(), source.textStyles.toMutableMap(), source.globalLinetypeScale, source.defaultLineweight)
    }

    fun selectedLot(old: SelectedLotData?, before: List<Point2>, after: List<Point2>): SelectedLotData? {
        // The old lot is returned unchanged if the edited path is not the lot (compared without
        // closing vertices) or if fewer than three points remain.
        if (old == null || old.lot.distinctClosure() != before.distinctClosure() || after.size < 3) return old
        val closed = old.lot.size > 2 && same(old.lot.first(), old.lot.last())
        // The lot keeps its closed or open form.
        val nextLot = if (closed) after.distinctClosure().let { it + it.first() } else after.distinctClosure()
        // The centre is the midpoint of the bounding box, so points (0,0) and (4,2) give (2,1).
        val center = Point2((nextLot.minOf { it.x } + nextLot.maxOf { it.x }) / 2.0, (nextLot.minOf { it.y } + nextLot.maxOf { it.y }) / 2.0)
        val nextContext = old.contextPaths.map { path ->
            when {
                // Paths match by exact list equality, and before is checked first.
                path == before -> after
                path == old.lot -> nextLot
                else -> path
            }
        }
        return old.copy(lot = nextLot, center = center, contextPaths = nextContext)
    }

    fun scanBornes(entity: SketchEntity, index: Int, value: Point2, bornes: List<Borne>): List<Borne> {
        if (!entity.id.startsWith("SCAN_COORD_") || index !in bornes.indices || index !in entity.points.indices) return bornes
        val borne = bornes[index]
        // A borne moves only if it still sits on the vertex before the edit. Otherwise the list is
        // returned unchanged.
        if (!same(Point2(borne.x, borne.y), entity.points[index])) return bornes
        return bornes.mapIndexed { i, old -> if (i == index) old.copy(x = value.x, y = value.y) else old }
    }
}
