/*
 * Models drawing entities as a sealed set of seven immutable data classes that share a layer, an
 * optional color, a handle and a style. Each class's default style is built from its own source
 * type string and its layer when the object is constructed. Because the interface is sealed, an
 * exhaustive `when` over CadEntity must handle every variant listed here.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2

sealed interface CadEntity {
    /**
     * The default style is computed once from layer, so copy(layer = ...) keeps the old style's
     * sourceLayer unless a new style is passed too.
     */
    val style: CadEntityStyle
    val layer: String
    /**
     * Nullable, so consumers must handle an entity that carries no color value.
     */
    val color: Int?
    val handle: String

    /**
     * The default style's source type is the fixed string "LINE".
     */
    data class Line(
        override val layer: String,
        override val color: Int?,
        override val handle: String,
        val a: Point2,
        val b: Point2,
        override val style: CadEntityStyle = CadEntityStyle(sourceType = "LINE", sourceLayer = layer),
    ) : CadEntity

    /** Construction line (AutoCAD XLINE/RAY). */
    data class ConstructionLine(
        override val layer: String,
        override val color: Int?,
        override val handle: String,
        /** Point the line passes through. */
        val origin: Point2,
        /** Direction of the line. */
        val direction: Point2,
        /** true = XLINE, false = RAY. */
        val bidirectional: Boolean,
        override val style: CadEntityStyle = CadEntityStyle(
            sourceType = if (bidirectional) "XLINE" else "RAY",
            sourceLayer = layer,
        ),
    ) : CadEntity

    /**
     * The default source type is always "LWPOLYLINE", whatever the closed flag holds.
     */
    data class Polyline(
        override val layer: String,
        override val color: Int?,
        override val handle: String,
        val points: List<Point2>,
        val closed: Boolean,
        override val style: CadEntityStyle = CadEntityStyle(sourceType = "LWPOLYLINE", sourceLayer = layer),
    ) : CadEntity

    /**
     * The two angle fields are stored as given, and nothing here orders them or checks their
     * range.
     */
    data class Arc(
        override val layer: String,
        override val color: Int?,
        override val handle: String,
        val c: Point2,
        val r: Double,
        val startDeg: Double,
        val endDeg: Double,
        override val style: CadEntityStyle = CadEntityStyle(sourceType = "ARC", sourceLayer = layer),
    ) : CadEntity

    /**
     * Same shape as Arc without the two angle fields, and its default source type is "CIRCLE".
     */
    data class Circle(
        override val layer: String,
        override val color: Int?,
        override val handle: String,
        val c: Point2,
        val r: Double,
        override val style: CadEntityStyle = CadEntityStyle(sourceType = "CIRCLE", sourceLayer = layer),
    ) : CadEntity

    /** Single-line text annotation with optional alignment. */
    data class Text(
        override val layer: String,
        override val color: Int?,
        override val handle: String,
        val p: Point2,
        val text: String,
        val height: Double,
        val rotation: Double = 0.0,
        override val style: CadEntityStyle = CadEntityStyle(sourceType = "TEXT", sourceLayer = layer),
        val alignment: CadTextAlignment? = null,
    ) : CadEntity

    /** A POINT entity. */
    data class Point(
        override val layer: String,
        override val color: Int?,
        override val handle: String,
        val p: Point2,
        override val style: CadEntityStyle = CadEntityStyle(sourceType = "POINT", sourceLayer = layer),
    ) : CadEntity
}
