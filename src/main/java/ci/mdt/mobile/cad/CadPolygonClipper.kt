/*
 * Clips CAD entities against a user-drawn polygon zone with JTS. The constructor checks and
 * prepares the zone once. clip then sorts each entity into one of three outcomes: kept whole with
 * its handle cleared, dropped, or rebuilt from the OverlayNG intersection. Closed outlines go
 * through polygon overlay and open paths through line overlay. Circles and arcs are first sampled
 * into vertex lists.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryCollection
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.geom.prep.PreparedGeometry
import org.locationtech.jts.geom.prep.PreparedGeometryFactory
import org.locationtech.jts.geom.util.GeometryFixer
import org.locationtech.jts.operation.overlayng.OverlayNG
import org.locationtech.jts.operation.overlayng.OverlayNGRobust
import org.locationtech.jts.triangulate.polygon.PolygonTriangulator
import kotlin.math.acos
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class CadPolygonClipper(points: List<Point2>){
private val factory = GeometryFactory()
private val zone:Polygon; private val prepared:PreparedGeometry; private val boundary:Geometry
/**
 * Zone envelope as minX, minY, maxX, maxY.
 */
val bounds:DoubleArray
/**
 * Duplicate and closing vertices are removed before the three-vertex check. A self-crossing or
 * zero-area outline fails require, so a built clipper always holds a valid zone.
 */
init{val c=clean(points); require(c.size>=3){"Zone de clipping insuffisante"}; zone=polygon(c); require(zone.isValid&&zone.area>1e-9){"Zone de clipping invalide : tracez un contour fermé sans croisement."}; prepared=PreparedGeometryFactory.prepare(zone); boundary=zone.boundary; val e=zone.envelopeInternal; bounds=doubleArrayOf(e.minX,e.minY,e.maxX,e.maxY)}
/**
 * Edge points count as inside because covers includes the boundary. NaN or infinite coordinates
 * return false before reaching JTS.
 */
fun contains(p:Point2)=p.x.isFinite()&&p.y.isFinite()&&prepared.covers(factory.createPoint(coord(p)))
/**
 * Construction lines are always dropped. A polyline is handled as a ring when closed is set, or
 * when it has at least four points with equal first and last.
 */
fun clip(entity:CadEntity):List<CadEntity> =when(entity){
 is CadEntity.Text->if(contains(entity.p))listOf(entity.copy(handle=""))else emptyList(); is CadEntity.Point->if(contains(entity.p))listOf(entity.copy(handle="")) else emptyList(); is CadEntity.ConstructionLine->emptyList()
 is CadEntity.Line->clipLine(listOf(entity.a,entity.b),entity,false); is CadEntity.Polyline->if(entity.closed||entity.points.size>=4&&entity.points.first()==entity.points.last())clipRing(entity.points,entity)else clipLine(entity.points,entity,false)
 is CadEntity.Circle->if(circleInside(entity.c,entity.r))listOf(entity.copy(handle=""))else if(entity.r.isFinite()&&entity.r>0)clipRing(sampleCurve(entity.c,entity.r,0.0,360.0).dropLast(1),entity) else emptyList()
 // sweep lies in (0, 360]: equal start and end angles mean a full turn
 is CadEntity.Arc->{var sweep=(entity.endDeg-entity.startDeg)%360; if(sweep<=0)sweep+=360; if(circleInside(entity.c,entity.r))listOf(entity.copy(handle="")) else if(entity.r.isFinite()&&entity.r>0)clipLine(sampleCurve(entity.c,entity.r,entity.startDeg,sweep),entity,false)else emptyList() }
}
/**
 * The circle is wholly inside when its centre is covered and lies at least r from the outline,
 * e.g. a centre 5 units from the edge with r=5.
 */
private fun circleInside(c:Point2,r:Double)= r.isFinite()&&r>0&&contains(c)&&boundary.distance(factory.createPoint(coord(c)))>=r
/**
 * GeometryFixer repairs invalid subjects such as a bow-tie so the overlay can run.
 */
private fun clipRing(points:List<Point2>,source:CadEntity):List<CadEntity>{val c=clean(points); if(c.size<3)return emptyList(); val subject=polygon(c); val safeSubject=if(subject.isValid)subject else GeometryFixer.fix(subject); if(safeSubject.isEmpty||!prepared.intersects(safeSubject))return emptyList()
 // Only a valid, fully covered polyline is returned as is. One closed only by a repeated endpoint
 // comes back with that point removed and closed set.
 if(subject.isValid&&prepared.covers(safeSubject)&&source is CadEntity.Polyline)return listOf(if(source.closed)source.copy(handle="")else source.copy(handle="",points=c,closed=true))
 // filled solids with holes are split into triangles; holes of other entities become separate closed polylines
 val result=mutableListOf<CadEntity>(); fun collect(g:Geometry){when(g){is Polygon->{if(g.area<=1e-12)return; if(g.numInteriorRing>0&&source.style.sourceType.equals("SOLID",true))return collect(PolygonTriangulator.triangulate(g)); val outer=toPoints(g.exteriorRing).dropLast(1); if(outer.size>=3)result+=CadEntity.Polyline(source.layer,source.color,"",outer,true,source.style); for(i in 0 until g.numInteriorRing){val hole=toPoints(g.getInteriorRingN(i)).dropLast(1); if(hole.size>=3)result+=CadEntity.Polyline(source.layer,source.color,"",hole,true,source.style.copy(sourceType="LWPOLYLINE"))}}; is GeometryCollection->for(i in 0 until g.numGeometries)collect(g.getGeometryN(i)); else->Unit}}
 // collect walks polygons and collections recursively, skipping slivers of area 1e-12 or less and
 // any lines or points.
 val intersection=OverlayNGRobust.overlay(safeSubject,zone,OverlayNG.INTERSECTION); collect(intersection); return result}
/**
 * Closing duplicates are kept here, so a path ending at its start keeps that shape.
 */
private fun clipLine(points:List<Point2>,source:CadEntity,closed:Boolean):List<CadEntity>{val c=clean(points,false); if(c.size<2)return emptyList(); val coords=if(closed)c+c.first()else c; val input=factory.createLineString(coords.map(::coord).toTypedArray()); if(!prepared.intersects(input))return emptyList()
 // A fully covered arc reaches the else branch and becomes a polyline of its sampled points.
 if(prepared.covers(input))return when(source){is CadEntity.Line->listOf(source.copy(handle="")); is CadEntity.Polyline->listOf(source.copy(handle="")); else->listOf(CadEntity.Polyline(source.layer,source.color,"",c,closed,source.style))}
 // A two-point piece of a Line stays a Line. A closed piece of four or more points becomes a
 // closed polyline without its repeated end.
 val result=mutableListOf<CadEntity>(); fun collect(g:Geometry){when(g){is LineString->{if(g.length<=1e-9)return; val p=toPoints(g); val shouldClose=g.isClosed&&p.size>=4; if(source is CadEntity.Line&&p.size==2)result+=source.copy(handle="",a=p[0],b=p[1])else result+=CadEntity.Polyline(source.layer,source.color,"",if(shouldClose)p.dropLast(1)else p,shouldClose,source.style)}; is GeometryCollection->for(i in 0 until g.numGeometries)collect(g.getGeometryN(i)); else->Unit}}
 collect(OverlayNGRobust.overlay(input,zone,OverlayNG.INTERSECTION)); return result}
/**
 * The first vertex is appended because JTS rings must end where they start.
 */
private fun coord(p:Point2)=Coordinate(p.x,p.y); private fun polygon(ring:List<Point2>):Polygon{val values=(ring+ring.first()).map(::coord).toTypedArray(); return factory.createPolygon(values)}
private fun toPoints(line:LineString)=(0 until line.numPoints).map{val c=line.getCoordinateN(it); Point2(c.x,c.y)}
/**
 * Only consecutive repeats go, so [A, A, B, A] becomes [A, B, A], then [A, B] with removeClosing.
 */
private fun clean(points:List<Point2>,removeClosing:Boolean=true):List<Point2>{require(points.all{it.x.isFinite()&&it.y.isFinite()}){"Coordonnées non finies dans le clipping."}; val out=ArrayList<Point2>(points.size); for(p in points)if(out.isEmpty()||p!=out.last())out.add(p); if(removeClosing&&out.size>1&&out.first()==out.last())out.removeAt(out.lastIndex); return out}
// segment count follows the chord tolerance for the radius, kept between 4 and 4096
private fun sampleCurve(c:Point2,r:Double,start:Double,sweep:Double):List<Point2>{val step=2.0* acos((1.0-min(.001,max(1e-5,r*.0001))/r).coerceIn(-1.0,1.0)); val n=ceil(Math.toRadians(sweep)/step.coerceAtLeast(1e-6)).toInt().coerceIn(4,4096)
return(0..n).map{val a=Math.toRadians(start+sweep*it/n); Point2(c.x+cos(a)*r,c.y+sin(a)*r)}}
}
