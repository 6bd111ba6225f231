/*
 * Finds the single best snap point near a tap on a CAD drawing. Candidate points such as
 * endpoints, midpoints, centres, quadrants and plain points are scored as soon as they are read
 * from visible scene entities or from caller-supplied extras. Nearby segments, circles and arcs
 * are gathered into capped lists that later feed the intersection, perpendicular, tangent and
 * nearest passes. Every candidate goes through one local scoring function, which keeps the closest
 * point inside the radius and breaks near-ties by mode priority. The two vertex functions restrict
 * the search to endpoint and point modes, and the private helpers at the end are pure geometry
 * with small numeric tolerances.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object CadSnapEngine {
    /**
     * Recherche l'accroche d'objet la plus proche du point tapé, dans radiusWorld, parmi les entités
     * des calques visibles et les primitives supplémentaires fournies. À distance quasi égale,
     * le mode de plus haute priorité l'emporte.
     */
    fun nearestObjectSnap(
        scene: CadScene,
        tap: Point2,
        radiusWorld: Double,
        modes: Set<CadSnapMode>,
        referencePoint: Point2? = null,
        extraPoints: List<Pair<Point2, String>> = emptyList(),
        extraSegments: List<CadSnapSegment> = emptyList(),
        extraCircles: List<CadSnapCircle> = emptyList(),
    ): CadSnapResult? {
        // A non-finite or non-positive radius, an empty mode set or a non-finite tap returns null
        // before the scene is queried.
        if (!radiusWorld.isFinite() || radiusWorld <= 0.0 || modes.isEmpty() || !tap.finite()) return null
        val radius = radiusWorld
        // Candidates closer than 10% of the radius to the current best count as equally close.
        // With radius 2 the tolerance is 0.2, so a candidate at 0.9 replaces a best at 1.0 only if
        // its mode has a lower priority value.
        val coincidentTolerance = radius * 0.10
        var best: CadSnapResult? = null
        fun consider(point: Point2, label: String, mode: CadSnapMode) {
            // The mode filter sits here, so call sites may offer points for disabled modes. The
            // per-axis test rejects far points cheaply before hypot is computed.
            if (mode !in modes || !point.finite() || abs(point.x-tap.x) > radius || abs(point.y-tap.y) > radius) return
            val distance = hypot(point.x-tap.x, point.y-tap.y)
            if (distance > radius) return
            val current = best
            // A candidate replaces the best only if it is closer by more than the tolerance, or
            // within the tolerance with a lower priority number. Otherwise the earlier candidate
            // stays, so the order in which candidates are considered matters.
            if (current == null ||
                distance < current.distanceWorld - coincidentTolerance ||
                (abs(distance-current.distanceWorld) <= coincidentTolerance && mode.priority < current.mode.priority)
            ) best = CadSnapResult(point, label, distance, mode)
        }
        data class ArcPrimitive(val c: Point2, val r: Double, val startDeg: Double, val endDeg: Double, val sourceId: Int)
        // Returns the counterclockwise sweep from start to end in [0, 360). Start 350 and end 10
        // give normDeg(-340) = 20. Equal normalized angles count as a full 360 only when the raw
        // difference is about 360, so 0 to 360 is a full circle while 30 to 30 has zero sweep.
        fun positiveSweep(start: Double, end: Double): Double {
            val a = normDeg(start)
            val sweep = normDeg(normDeg(end) - a)
            return if (sweep <= 1e-10 && abs(end-start) >= 359.999) 360.0 else sweep
        }
        fun angleDeg(center: Point2, point: Point2): Double = normDeg(Math.toDegrees(atan2(point.y-center.y, point.x-center.x)))
        // The angle, measured counterclockwise from the normalized start, must not exceed the
        // sweep. For start 350 and end 10, angle 5 gives 15, which is on the arc, and angle 180
        // gives 190, which is not. A full sweep accepts every angle.
        fun angleOnArc(angle: Double, start: Double, end: Double): Boolean =
            positiveSweep(start, end).let { sweep -> sweep >= 359.999999 || normDeg(angle-normDeg(start)) <= sweep + 1e-8 }
        // Projects onto the full circle and, if that projection falls outside the arc, falls back
        // to whichever arc endpoint is nearer the point.
        fun nearestOnArc(point: Point2, arc: ArcPrimitive): Point2? {
            val projected = nearestOnCircle(point, arc.c, arc.r)
            if (angleOnArc(angleDeg(arc.c, projected), arc.startDeg, arc.endDeg)) return projected
            val start = pointAt(arc.c, arc.r, arc.startDeg)
            val end = pointAt(arc.c, arc.r, arc.endDeg)
            return if (hypot(point.x-start.x, point.y-start.y) <= hypot(point.x-end.x, point.y-end.y)) start else end
        }
        // addSegment caps this list at 192, and circles and arcs are capped at 64. This bounds the
        // quadratic intersection loops, and anything past a cap is dropped in scene query order.
        val segments = ArrayList<CadSnapSegment>(96)
        val circles = ArrayList<CadSnapCircle>(24)
        val arcs = ArrayList<ArcPrimitive>(24)
        fun addSegment(a: Point2, b: Point2, id: Int) {
            // A segment is kept only when its bounding box overlaps the square of half-width
            // radius around the tap.
            if (!a.finite() || !b.finite() || !bboxTouches(a, b, tap, radius) || segments.size >= 192) return
            segments.add(CadSnapSegment(a, b, id))
        }
        fun addCircle(center: Point2, rr: Double, id: Int) {
            if (!center.finite() || !rr.isFinite() || rr <= 0.0) return
            val d = hypot(tap.x-center.x, tap.y-center.y)
            // Since && binds tighter than ||, a circle is rejected when the tap is more than the
            // radius from both its circumference and its centre, or when the list is full. With
            // the centre 10 away, r = 3 and radius 2, the values 7 and 10 both exceed 2, so it is
            // dropped.
            if (abs(d-rr) > radius && d > radius || circles.size >= 64) return
            circles.add(CadSnapCircle(center, rr, id))
        }
        fun addArc(center: Point2, rr: Double, start: Double, end: Double, id: Int) {
            if (!center.finite() || !rr.isFinite() || rr <= 0.0) return
            val d = hypot(tap.x-center.x, tap.y-center.y)
            if (abs(d-rr) > radius && d > radius || arcs.size >= 64) return
            arcs.add(ArcPrimitive(center, rr, start, end, id))
        }
        // The spatial query uses the square around the tap. Layer visibility is checked again
        // below, and indexes with no entity are skipped. An entity whose layer is missing from the
        // map is still used, because null is not false.
        for (idx in scene.queryVisibleEntityIndexes(tap.x-radius, tap.y-radius, tap.x+radius, tap.y+radius)) {
            val entity = scene.entities.getOrNull(idx) ?: continue
            if (scene.layers[entity.layer]?.visible == false) continue
            when (entity) {
                is CadEntity.Point -> { if (CadSnapMode.POINT in modes) consider(entity.p, "Point", CadSnapMode.POINT) }
                is CadEntity.Line -> {
                    addSegment(entity.a, entity.b, idx)
                    consider(entity.a, "Extrémité", CadSnapMode.ENDPOINT)
                    consider(entity.b, "Extrémité", CadSnapMode.ENDPOINT)
                    consider(entity.a.mid(entity.b), "Milieu", CadSnapMode.MIDPOINT)
                }
                is CadEntity.ConstructionLine -> {
                    consider(entity.origin, "Point", CadSnapMode.POINT)
                    // A zero or non-finite direction yields no segment, but the origin has already
                    // been offered as a point.
                    val d = hypot(entity.direction.x, entity.direction.y)
                    if (d > 1e-12 && d.isFinite()) {
                        // The unbounded line is clipped to 3× the radius on each side of the
                        // tap's projection onto it, never behind the origin when it is
                        // one-directional. With radius 2, a bidirectional line becomes a 12-unit segment.
                        val span = radius*3.0
                        val ux = entity.direction.x/d
                        val uy = entity.direction.y/d
                        val t = (tap.x-entity.origin.x)*ux + (tap.y-entity.origin.y)*uy
                        // When the line runs one way only, it never extends behind the origin.
                        // With radius 2 (span 6) and the tap projecting to t = -4, s0 = max(0,
                        // -10) = 0 and s1 = 0 + 6, so the segment runs 6 units forward from the
                        // origin.
                        val s0 = if (entity.bidirectional) t-span else max(0.0, t-span)
                        val s1 = if (entity.bidirectional) t+span else max(0.0, t)+span
                        val start = Point2(entity.origin.x+ux*s0, entity.origin.y+uy*s0)
                        addSegment(start, Point2(entity.origin.x+ux*s1, entity.origin.y+uy*s1), idx)
                    }
                }
                is CadEntity.Polyline -> {
                    // Each consecutive pair yields a segment plus the first point's endpoint and
                    // the pair's midpoint. The last point is added separately. An empty polyline
                    // yields nothing, and a single point yields only an endpoint.
                    val pts = entity.points; val maxSegment = max(0, pts.size-1)
                    for (i in 0 until maxSegment) { addSegment(pts[i], pts[i+1], idx); consider(pts[i], "Extrémité", CadSnapMode.ENDPOINT); consider(pts[i].mid(pts[i+1]), "Milieu", CadSnapMode.MIDPOINT) }
                    pts.lastOrNull()?.let { consider(it, "Extrémité", CadSnapMode.ENDPOINT); Unit }
                    // The closing edge and its midpoint are added only for closed polylines with
                    // at least three points. Its endpoints are already candidates.
                    if (entity.closed && pts.size>=3) { addSegment(pts.last(), pts.first(), idx); consider(pts.last().mid(pts.first()), "Milieu", CadSnapMode.MIDPOINT) }
                }
                is CadEntity.Circle -> {
                    addCircle(entity.c, entity.r, idx)
                    consider(entity.c, "Centre", CadSnapMode.CENTER)
                    if (CadSnapMode.QUADRANT in modes) cardinalPoints(entity.c, entity.r).forEach { consider(it, "Quadrant", CadSnapMode.QUADRANT) }
                }
                is CadEntity.Arc -> {
                    addArc(entity.c, entity.r, entity.startDeg, entity.endDeg, idx)
                    consider(entity.c, "Centre", CadSnapMode.CENTER)
                    consider(pointAt(entity.c, entity.r, entity.startDeg), "Extrémité", CadSnapMode.ENDPOINT)
                    consider(pointAt(entity.c, entity.r, entity.endDeg), "Extrémité", CadSnapMode.ENDPOINT)
                    // The midpoint angle is the start plus half the positive sweep, so an arc from
                    // 350 to 10 has its midpoint at angle 360, which is the same as 0.
                    consider(pointAt(entity.c, entity.r, entity.startDeg + positiveSweep(entity.startDeg, entity.endDeg)/2.0), "Milieu", CadSnapMode.MIDPOINT)
                    // Only the cardinal angles that lie within the arc's sweep become quadrant
                    // candidates.
                    if (CadSnapMode.QUADRANT in modes) for (a in listOf(0.0,90.0,180.0,270.0)) if (angleOnArc(a, entity.startDeg, entity.endDeg)) consider(pointAt(entity.c, entity.r, a), "Quadrant", CadSnapMode.QUADRANT)
                }
                is CadEntity.Text -> Unit
            }
        }

        // Objets MDT supplémentaires fournis par l'appelant : points, segments et cercles.
        extraPoints.forEach { (p, label) -> consider(p, label, CadSnapMode.POINT) }
        // Extras with sourceId -1 get distinct negative ids, -10000 minus their position, and
        // circles use the -20000 range. This keeps unrelated extras from sharing an id and being
        // skipped by the same-source test below.
        extraSegments.forEachIndexed { offset, segment ->
            addSegment(segment.a, segment.b, if (segment.sourceId == -1) -10000 - offset else segment.sourceId)
            consider(segment.a, "Extrémité MDT", CadSnapMode.ENDPOINT)
            consider(segment.b, "Extrémité MDT", CadSnapMode.ENDPOINT)
            consider(segment.a.mid(segment.b), "Milieu MDT", CadSnapMode.MIDPOINT)
        }
        extraCircles.forEachIndexed { offset, circle ->
            addCircle(circle.c, circle.r, if (circle.sourceId == -1) -20000 - offset else circle.sourceId)
            consider(circle.c, "Centre MDT", CadSnapMode.CENTER)
            if (CadSnapMode.QUADRANT in modes) cardinalPoints(circle.c, circle.r).forEach { consider(it, "Quadrant MDT", CadSnapMode.QUADRANT) }
        }
        // Intersections entre les primitives collectées (listes bornées).
        if (CadSnapMode.INTERSECTION in modes) {
            for (i in 0 until segments.size) for (j in i+1 until segments.size) {
                val a = segments[i]; val b = segments[j]
                // Segments from the same source are never intersected with each other, so the
                // shared vertices of one polyline and its own self-crossings are never reported.
                if (a.sourceId == b.sourceId) continue
                segmentIntersection(a.a, a.b, b.a, b.b)?.let { consider(it, "Intersection", CadSnapMode.INTERSECTION); Unit }
            }
            for (segment in segments) {
                for (circle in circles) lineCircleIntersections(segment.a, segment.b, circle.c, circle.r).forEach { consider(it, "Intersection", CadSnapMode.INTERSECTION) }
                // A line hit on an arc's full circle counts only if it lies within the arc's
                // angular span.
                for (arc in arcs) lineCircleIntersections(segment.a, segment.b, arc.c, arc.r).forEach { if (angleOnArc(angleDeg(arc.c,it), arc.startDeg, arc.endDeg)) consider(it, "Intersection", CadSnapMode.INTERSECTION) }
            }
            for (i in 0 until circles.size) for (j in i+1 until circles.size) circleCircleIntersections(circles[i], circles[j]).forEach { consider(it, "Intersection", CadSnapMode.INTERSECTION) }
            for (circle in circles) for (arc in arcs) circleCircleIntersections(circle, CadSnapCircle(arc.c, arc.r, arc.sourceId)).forEach { if (angleOnArc(angleDeg(arc.c,it), arc.startDeg, arc.endDeg)) consider(it, "Intersection", CadSnapMode.INTERSECTION) }
            // An arc-arc hit must lie on both arcs.
            for (i in 0 until arcs.size) for (j in i+1 until arcs.size) circleCircleIntersections(CadSnapCircle(arcs[i].c, arcs[i].r, arcs[i].sourceId), CadSnapCircle(arcs[j].c, arcs[j].r, arcs[j].sourceId)).forEach { if (angleOnArc(angleDeg(arcs[i].c,it), arcs[i].startDeg, arcs[i].endDeg) && angleOnArc(angleDeg(arcs[j].c,it), arcs[j].startDeg, arcs[j].endDeg)) consider(it, "Intersection", CadSnapMode.INTERSECTION) }
        }

        // Perpendicular and tangent snaps exist only relative to a finite reference point; with
        // none, both passes are skipped.
        referencePoint?.takeIf{it.finite()}?.let { reference ->
            if (CadSnapMode.PERPENDICULAR in modes) {
                segments.forEach { segment ->
                    perpendicularFoot(reference, segment.a, segment.b)?.let { consider(it, "Perpendiculaire", CadSnapMode.PERPENDICULAR); Unit }
                }
                circles.forEach { circle -> perpendicularOnCircle(reference, circle.c, circle.r)?.let { consider(it, "Perpendiculaire", CadSnapMode.PERPENDICULAR); Unit } }
                // The perpendicular point on a circle is the reference point projected radially
                // onto the circumference. For arcs, that point must also lie on the arc.
                arcs.forEach { arc -> perpendicularOnCircle(reference, arc.c, arc.r)?.let { point -> if (angleOnArc(angleDeg(arc.c,point), arc.startDeg, arc.endDeg)) consider(point, "Perpendiculaire", CadSnapMode.PERPENDICULAR) } }
            }
            if (CadSnapMode.TANGENT in modes) {
                circles.forEach { circle -> tangentPoints(reference, circle.c, circle.r).forEach { consider(it, "Tangente", CadSnapMode.TANGENT) } }
                arcs.forEach { arc -> tangentPoints(reference, arc.c, arc.r).forEach { if (angleOnArc(angleDeg(arc.c,it), arc.startDeg, arc.endDeg)) consider(it, "Tangente", CadSnapMode.TANGENT) } }
            }
        }
        // Nearest-on-object points compete through the same rule, so they beat a specific snap
        // only when clearly closer or of lower priority value.
        if (CadSnapMode.NEAREST in modes) {
            segments.forEach { segment -> closestPointOnSegment(tap, segment.a, segment.b)?.let { consider(it, "Plus proche", CadSnapMode.NEAREST); Unit } }
            circles.forEach { circle -> nearestOnCircle(tap, circle.c, circle.r)?.let { consider(it, "Plus proche", CadSnapMode.NEAREST); Unit } }
            arcs.forEach { arc -> nearestOnArc(tap, arc)?.let { consider(it, "Plus proche", CadSnapMode.NEAREST); Unit } }
        }
        return best
    }

    /** Essaie les rayons valides croissants et retourne la première accroche extrémité/point trouvée. */
    fun nearestVertex(scene: CadScene, tap: Point2, searchRadiiWorld: DoubleArray, extraPoints: List<Pair<Point2, String>> = emptyList()): CadSnapResult? {
        // Tracks the last radius tried, so radii that do not increase are skipped. For [1, 0.5,
        // 2], radius 1 is tried, then 2.
        var previous = -1.0
        for (radius in searchRadiiWorld) {
            if (!radius.isFinite() || radius <= 0.0 || radius <= previous) continue
            previous = radius
            // Returns at the first radius that finds any endpoint or point. Extra points take
            // part, but no extra segments or circles.
            nearestObjectSnap(scene, tap, radius, setOf(CadSnapMode.ENDPOINT, CadSnapMode.POINT), null, extraPoints)?.let { return it }
        }
        return null
    }

    /** Accroche extrémité/point sur les seules entités de la scène. */
    fun nearestSceneVertex(scene: CadScene, tap: Point2, radiusWorld: Double): CadSnapResult? =
        nearestObjectSnap(scene, tap, radiusWorld, setOf(CadSnapMode.ENDPOINT, CadSnapMode.POINT))

    private fun Point2.mid(other: Point2): Point2 = Point2((x+other.x)/2.0, (y+other.y)/2.0)
    private fun Point2.finite(): Boolean = x.isFinite() && y.isFinite()
    private fun pointAt(c: Point2, r: Double, deg: Double): Point2 { val rad=Math.toRadians(deg); return Point2(c.x+cos(rad)*r, c.y+sin(rad)*r) }
    private fun cardinalPoints(c: Point2, r: Double): List<Point2> = listOf(Point2(c.x+r,c.y), Point2(c.x,c.y+r), Point2(c.x-r,c.y), Point2(c.x,c.y-r))
    /**
     * The bounding-box test is conservative: a diagonal segment can pass it while lying entirely
     * farther than r from p.
     */
    private fun bboxTouches(a: Point2, b: Point2, p: Point2, r: Double): Boolean =
        max(a.x,b.x)>=p.x-r && min(a.x,b.x)<=p.x+r && max(a.y,b.y)>=p.y-r && min(a.y,b.y)<=p.y+r
    /**
     * The projection parameter is clamped to [0, 1]. For a(0,0), b(4,0) and p(6,1), t = 24/16 =
     * 1.5 becomes 1, giving (4,0). A degenerate segment returns a, or null if a is not finite.
     */
    private fun closestPointOnSegment(p: Point2, a: Point2, b: Point2): Point2? {
        val dx=b.x-a.x; val dy=b.y-a.y; val len=dx*dx+dy*dy
        if (!len.isFinite() || len <= 1e-24) return if (a.finite()) a else null
        val t=(((p.x-a.x)*dx + (p.y-a.y)*dy)/len).coerceIn(0.0,1.0)
        return Point2(a.x+dx*t, a.y+dy*t)
    }
    /**
     * Unlike closestPointOnSegment, a foot that falls beyond either end by more than a tiny
     * tolerance returns null rather than being clamped, and a degenerate segment also returns
     * null.
     */
    private fun perpendicularFoot(p: Point2, a: Point2, b: Point2): Point2? {
        val dx=b.x-a.x; val dy=b.y-a.y; val len=dx*dx+dy*dy
        if (!len.isFinite() || len <= 1e-24) return null
        val t=((p.x-a.x)*dx+(p.y-a.y)*dy)/len
        if (t < -1e-9 || t > 1.000000001) return null
        return Point2(a.x+t.coerceIn(0.0,1.0)*dx, a.y+t.coerceIn(0.0,1.0)*dy)
    }
    private fun perpendicularOnCircle(p: Point2, c: Point2, r: Double): Point2? {
        val dx=p.x-c.x; val dy=p.y-c.y; val d=hypot(dx,dy)
        if (!d.isFinite() || d <= 1e-12 || !r.isFinite() || r<=0.0) return null
        return Point2(c.x+dx/d*r, c.y+dy/d*r)
    }
    /**
     * Computes the two tangent points as c + (r²/d²)·v ± (r·√(d²−r²)/d²)·perp(v), where v = p − c.
     * For c(0,0), r = 3 and p(5,0): a = 0.36 and h = 0.48, giving (1.8, 2.4) and (1.8, −2.4). A
     * point on or inside the circle gives an empty list.
     */
    private fun tangentPoints(p: Point2, c: Point2, r: Double): List<Point2> {
        val dx=p.x-c.x; val dy=p.y-c.y; val d2=dx*dx+dy*dy; val r2=r*r
        if (!d2.isFinite() || !r2.isFinite() || d2 <= r2+1e-12) return emptyList()
        val a=r2/d2; val h=r*sqrt(max(0.0,d2-r2))/d2
        val bx=c.x+a*dx; val by=c.y+a*dy
        return listOf(Point2(bx-h*dy,by+h*dx), Point2(bx+h*dy,by-h*dx))
    }
    /**
     * A point at the centre has no direction, so the point at angle 0 on the circle is returned.
     */
    private fun nearestOnCircle(p: Point2, c: Point2, r: Double): Point2 {
        val dx=p.x-c.x; val dy=p.y-c.y; val d=hypot(dx,dy)
        return if (!d.isFinite() || d <= 1e-12) Point2(c.x+r,c.y) else Point2(c.x+dx/d*r,c.y+dy/d*r)
    }
    /**
     * The parallel test scales with the squared length of the longer segment, at least 1. For
     * (0,0)→(2,2) and (0,2)→(2,0), den = −8 and ta = tb = 0.5, giving (1,1).
     */
    private fun segmentIntersection(a: Point2, b: Point2, c: Point2, d: Point2): Point2? {
        val r=b.x-a.x; val s=b.y-a.y; val q=d.x-c.x; val t=d.y-c.y
        val den=r*t-s*q; val scale=max(1.0, max(hypot(r,s), hypot(q,t)))
        if (!den.isFinite() || abs(den) <= 1e-12*scale*scale) return null
        val ta=((d.y-c.y)*(c.x-a.x)-(d.x-c.x)*(c.y-a.y))/den
        val tb=((c.x-a.x)*s-(c.y-a.y)*r)/den
        if (ta < -1e-9 || ta > 1.000000001 || tb < -1e-9 || tb > 1.000000001) return null
        return Point2(a.x+r*ta, a.y+s*ta)
    }
    /**
     * Solves the quadratic in the parameter t along a→b. Roots slightly outside [0, 1] are clamped
     * to the endpoints, and a near-zero discriminant yields a single tangent point.
     */
    private fun lineCircleIntersections(a: Point2, b: Point2, c: Point2, r: Double): List<Point2> {
        val dx=b.x-a.x; val dy=b.y-a.y; val fx=a.x-c.x; val fy=a.y-c.y
        val aa=dx*dx+dy*dy; if (!aa.isFinite() || aa <= 1e-24) return emptyList()
        val bb=2.0*(fx*dx+fy*dy); val cc=fx*fx+fy*fy-r*r
        val disc=bb*bb-4.0*aa*cc
        if (!disc.isFinite() || disc < -1e-10) return emptyList()
        val s=sqrt(max(0.0,disc))
        val result=ArrayList<Point2>(2)
        fun add(t0: Double) { if (t0 >= -1e-9 && t0 <= 1.000000001) result.add(Point2(a.x+dx*t0.coerceIn(0.0,1.0), a.y+dy*t0.coerceIn(0.0,1.0))) }
        add((-bb-s)/(2.0*aa)); if (s > 1e-10) add((-bb+s)/(2.0*aa))
        return result
    }
    /**
     * x is the distance from a's centre along the centre line to the common chord, and y is half
     * that chord. For two circles of radius 5 centred 8 apart, x = 4 and y = 3, giving (4, 3) and
     * (4, −3). Concentric, separate or nested circles give an empty list.
     */
    private fun circleCircleIntersections(a: CadSnapCircle, b: CadSnapCircle): List<Point2> {
        val dx=b.c.x-a.c.x; val dy=b.c.y-a.c.y; val d=hypot(dx,dy)
        if (!d.isFinite() || d <= 1e-12 || d > a.r+b.r+1e-9 || d < abs(a.r-b.r)-1e-9) return emptyList()
        val x=(a.r*a.r-b.r*b.r+d*d)/(2.0*d)
        val y2=a.r*a.r-x*x
        if (y2 < -1e-9) return emptyList()
        val y=sqrt(max(0.0,y2))
        val ux=dx/d; val uy=dy/d; val px=a.c.x+x*ux; val py=a.c.y+x*uy
        val first=Point2(px-y*uy, py+y*ux)
        return if (y <= 1e-10) listOf(first) else listOf(first, Point2(px+y*uy, py-y*ux))
    }
    /**
     * Kotlin's % keeps the sign of the dividend, so negative results are shifted up: −30 becomes
     * 330, and 720 becomes 0.
     */
    private fun normDeg(v: Double): Double { var x=v % 360.0; if (x < 0.0) x += 360.0; return x }
}
