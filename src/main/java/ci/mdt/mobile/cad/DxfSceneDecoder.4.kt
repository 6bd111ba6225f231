/*
 * Turns parsed DXF entity records into drawable scene entities, resolving layer, color, linetype,
 * lineweight, transparency and text style for each record before emitting lines, polylines, arcs,
 * circles, texts or construction lines into the shared CadScene. Block references and dimensions
 * recurse into their block's records with a combined transform and the parent's resolved
 * attributes passed down as inherited values. Curves that cannot be kept exact under the current
 * transform or OCS are sampled into polylines. Every layer name an entity uses ends up in the
 * scene's layer map, declared or not.
 */
package ci.mdt.mobile.cad

import android.graphics.Color
import ci.mdt.mobile.model.Point2
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** Décodeur DXF entité par entité. */
object DxfSceneDecoder {

    /**
     * Appends the entities for one record to scene and returns nothing. Inherited values carry
     * what a parent INSERT or DIMENSION resolved, so BYBLOCK settings in the block's records can
     * use them. depth grows by one per nesting level.
     */
    private fun addRecord(
        scene: CadScene,
        rec: List<P>,
        blocks: Map<String, Block>,
        t: Transform,
        inheritedLayer: String?,
        inheritedColor: Int?,
        inheritedLinetype: String?,
        inheritedLineweight: Int?,
        inheritedAlpha: Int?,
        parentEntityType: String?,
        parentHandle: String?,
        parentBlockName: String?,
        depth: Int,
    ) {
        // Stops on empty records, paper-space records, entities flagged invisible by group code 60
        // equal to 1, and nesting deeper than 16. The depth limit also ends a block that inserts
        // itself, directly or through others, instead of recursing forever.
        if (rec.isEmpty() || depth > 16 || isPaperSpaceRecord(rec) ||
            vi(rec, 60, 0) == 1
        ) return
        val type = rec.first().value.trim().uppercase()
        // A non-blank value under code -1 replaces the DXF type only in the style's sourceType.
        // The geometry branch below still switches on type.
        val ownerName = rec.firstOrNull { it.code == -1 }?.value?.trim()?.uppercase()
            ?.takeIf { it.isNotBlank() } ?: type
        val rawRecordLayer = v(rec, 8, "0").trim().ifBlank { "0" }
        // AutoCAD choisit le calque d'un bloc pour l'entité DXF portant le calque 0.
        val originalLayer = if (rawRecordLayer.equals("0", true) && !inheritedLayer.isNullOrBlank()) {
            inheritedLayer
        } else rawRecordLayer
        // Matches declared layers ignoring case, so an entity on "walls" attaches to a declared
        // "WALLS" and takes its linetype, lineweight and alpha. An undeclared name is kept as
        // written.
        val layerName = scene.layers.keys.firstOrNull { it.equals(originalLayer, true) } ?: originalLayer
        val layer = scene.layers[layerName]
        val handle = v(rec, 5, "").trim()
        val colorCodePresent = rec.any { it.code == 62 }
        val aci = vi(rec, 62, 256)
        val rawTrueColor = v(rec, 420, "").trim().toIntOrNull()
        // True color (code 420) wins over the ACI index. For example, 16744448 splits into RGB
        // (255, 128, 0). ACI 1..255 maps through the palette, and ACI 0 (BYBLOCK) takes the
        // parent's color. A missing code or ACI 256 leaves color null.
        var color = when {
            rawTrueColor != null -> Color.rgb(
                (rawTrueColor shr 16) and 0xFF,
                (rawTrueColor shr 8) and 0xFF,
                rawTrueColor and 0xFF,
            )
            colorCodePresent && aci in 1..255 -> AciPalette.color(aci)
            colorCodePresent && aci == 0 -> inheritedColor
            else -> null
        }
        val explicitLinetypeRaw = v(rec, 6, "").trim()
        // A blank layer linetype falls back to CONTINUOUS, which is the value BYLAYER and an
        // unresolved BYBLOCK end up with.
        val layerLinetype = layer?.linetype?.takeIf { it.isNotBlank() } ?: "CONTINUOUS"
        val linetype = when {
            explicitLinetypeRaw.isBlank() || explicitLinetypeRaw.equals("BYLAYER", true) -> layerLinetype
            explicitLinetypeRaw.equals("BYBLOCK", true) -> inheritedLinetype?.takeIf { it.isNotBlank() } ?: layerLinetype
            else -> explicitLinetypeRaw
        }
        val rawLineweight = v(rec, 370, "").trim().toIntOrNull()
        // Starts from the layer's lineweight, or -3 when there is no layer. Any value still
        // negative after the DXF codes are applied is replaced by the scene default.
        var lineweight = layer?.lineweight ?: -3
        // Follows the DXF lineweight codes: -1 is BYLAYER, -2 is BYBLOCK, -3 is default, and
        // values from 0 up are hundredths of a millimetre. For example, with a layer weight of 25,
        // code -1 keeps 25. Code -2 under an insert resolved to 50 gives 50. Code -3 always gives
        // the scene default, even when the layer has its own weight.
        when (rawLineweight) {
            null, -1 -> if (lineweight < 0) lineweight = scene.defaultLineweight
            -2 -> {
                if (inheritedLineweight != null && inheritedLineweight >= 0) {
                    lineweight = inheritedLineweight
                } else if (lineweight < 0) {
                    lineweight = scene.defaultLineweight
                }
            }
            -3 -> lineweight = scene.defaultLineweight
            else -> if (rawLineweight >= 0) {
                lineweight = rawLineweight
            } else {
                lineweight = scene.defaultLineweight
            }
        }
        val rawTransparency = v(rec, 440, "").trim().toIntOrNull()
        val layerAlpha = layer?.resolvedAlpha ?: 255
        // The inherited alpha, when present, stands in for the layer alpha as the BYBLOCK source,
        // while the layer alpha is still passed for BYLAYER.
        val alpha = dxfTransparencyAlpha(rawTransparency, inheritedAlpha ?: layerAlpha, layerAlpha)
        val rawTextStyle = v(rec, 7, "").trim()
        // The text style is looked up case-insensitively. A blank or unknown name leaves it null,
        // and the width and oblique defaults then fall back to 1.0 and 0.0.
        val textStyle = scene.textStyles.entries.firstOrNull {
            it.key.equals(rawTextStyle, true)
        }?.value
        // The style records both the raw DXF values and the resolved ones, so later code can tell
        // an explicit BYLAYER from an absent code. A non-finite or non-positive linetype scale is
        // stored as 1.0.
        val style = CadEntityStyle(
            sourceType = ownerName,
            sourceLayer = rawRecordLayer,
            ownerHandle = v(rec, 330, ""),
            parentEntityType = parentEntityType,
            parentHandle = parentHandle,
            parentBlockName = parentBlockName,
            aciColorIndex = if (colorCodePresent) aci else null,
            trueColor = rawTrueColor,
            colorName = v(rec, 430, ""),
            linetype = explicitLinetypeRaw,
            resolvedLinetype = linetype,
            linetypeScale = vd(rec, 48, 1.0)
                .takeIf { it.isFinite() && it > 0.0 } ?: 1.0,
            lineweight = rawLineweight,
            resolvedLineweight = lineweight,
            transparencyRaw = rawTransparency,
            resolvedAlpha = alpha,
            thickness = vd(rec, 39, 0.0),
            textStyle = rawTextStyle,
            textWidthFactor = if (type in setOf("TEXT", "ATTRIB", "ATTDEF"))
                vd(rec, 41, textStyle?.widthFactor ?: 1.0)
            else (textStyle?.widthFactor ?: 1.0),
            textObliqueDeg = if (type in setOf("TEXT", "ATTRIB", "ATTDEF"))
                vd(rec, 51, textStyle?.obliqueDeg ?: 0.0)
            else (textStyle?.obliqueDeg ?: 0.0),
        )

        // Point de l'enregistrement lu sur deux codes, transformé dans le repère courant.
        fun pt(xCode: Int = 10, yCode: Int = 20): Point2 =
            t.apply(Point2(vd(rec, xCode, 0.0), vd(rec, yCode, 0.0)))

        // Record types not listed below add no entity but still register their layer at the end.
        when (type) {
            "LINE" -> scene.entities += CadEntity.Line(
                layerName, color, handle,
                pt(10, 20), pt(11, 21), style
            )
            "POINT" -> scene.entities += CadEntity.Point(
                layerName, color, handle, pt(), style
            )
            "DIMENSION" -> {
                // Block names are matched in uppercase, so the blocks map is expected to be keyed
                // in uppercase.
                val dimensionBlockName = v(rec, 2, "").trim().uppercase()
                val dimensionBlock = blocks[dimensionBlockName]
                if (dimensionBlock != null) {
                    // When the dimension has no explicit color, its block children receive the
                    // layer color, then the inherited one, as their BYBLOCK color.
                    val dimensionColor = color
                        ?: scene.layers[layerName]?.color
                        ?: inheritedColor
                    dimensionBlock.records.forEach { dimensionRecord ->
                        addRecord(
                            scene,
                            dimensionRecord,
                            blocks,
                            t,
                            layerName,
                            dimensionColor,
                            linetype,
                            lineweight,
                            alpha,
                            ownerName,
                            handle,
                            v(rec, 2, ""),
                            depth + 1,
                        )
                    }
                } else {
                    // Without a dimension block, a fallback is drawn: a line from the definition
                    // point (codes 13/23) to code 14/24, but only when both are finite.
                    val defPoint = if (hasFinite(rec, 13, 23))
                        t.apply(Point2(vd(rec, 13, 0.0), vd(rec, 23, 0.0))) else null
                    val textPoint = if (hasFinite(rec, 14, 24))
                        t.apply(Point2(vd(rec, 14, 0.0), vd(rec, 24, 0.0))) else null
                    color.let { c ->
                        if (defPoint != null && textPoint != null) {
                            scene.entities += CadEntity.Line(
                                layerName, c, handle, defPoint, textPoint, style
                            )
                        }
                    }
                    // The text "<>" means the measured value and cannot be rendered without
                    // measuring, so no text entity is added for it, as for blank text.
                    val value = decodeDxfText(v(rec, 1, ""))
                        .takeIf { it.isNotBlank() && it != "<>" }
                    if (value != null && hasFinite(rec, 11, 21)) {
                        val position = t.apply(
                            Point2(vd(rec, 11, 0.0), vd(rec, 21, 0.0))
                        )
                        // The height comes from code 140 (2.5 when absent) scaled by the
                        // transform's Y scale. The floors keep the height positive when the scale
                        // collapses to zero.
                        scene.entities += CadEntity.Text(
                            layerName, color, handle, position, value,
                            max(1e-6, vd(rec, 140, 2.5) * max(1e-9, t.scaleY())),
                            t.rotationDeg(), style
                        )
                    }
                }
            }
            "CIRCLE" -> {
                val c = Point2(vd(rec, 10, 0.0), vd(rec, 20, 0.0))
                val z = vd(rec, 30, 0.0)
                // A negative radius is taken by its absolute value. A zero, NaN or infinite radius
                // adds nothing.
                val r = abs(vd(rec, 40, 0.0))
                if (r.isFinite() && r > 0) {
                    val ocs = ocs(rec)
                    val scale = t.uniformScaleOrNull()
                    // An exact circle is only kept when the record uses the default OCS and the
                    // transform scales uniformly. Otherwise a non-uniform scale or a tilted
                    // extrusion would turn it into an ellipse.
                    if (ocs.isDefault && scale != null) {
                        scene.entities += CadEntity.Circle(layerName, color, handle, t.apply(c), r * scale, style)
                    } else {
                        // 96 segments are sampled. Index 96 lands on angle 2π, so the last point
                        // repeats the first, and the polyline is also flagged closed.
                        val pts = List(97) { i ->
                            val angle = PI * 2.0 * i / 96.0
                            t.apply(ocs.point(cos(angle) * r + c.x, sin(angle) * r + c.y, z))
                        }
                        scene.entities += CadEntity.Polyline(layerName, color, handle, pts, true, style)
                    }
                }
            }
            "MLINE" -> {
                // Only vertices under codes 11/21 are used. Bit 2 of code 71 marks the MLINE
                // closed, so flags 3 close it and flags 1 do not.
                val points = pairedPoints(rec, 11, 21).map(t::apply)
                if (points.size >= 2) scene.entities += CadEntity.Polyline(
                    layerName, color, handle, points, vi(rec, 71, 0) and 2 != 0, style
                )
            }
            "LEADER" -> {
                val points = pairedPoints(rec, 10, 20).map(t::apply)
                if (points.size >= 2) scene.entities += CadEntity.Polyline(
                    layerName, color, handle, points, false, style
                )
            }
            "ARC" -> {
                val c = Point2(vd(rec, 10, 0.0), vd(rec, 20, 0.0))
                val z = vd(rec, 30, 0.0)
                val r = abs(vd(rec, 40, 0.0))
                if (r.isFinite() && r > 0) {
                    val start0 = vd(rec, 50, 0.0)
                    val end0 = vd(rec, 51, 0.0)
                    val ocs = ocs(rec)
                    val scale = t.uniformScaleOrNull()
                    // The exact arc also requires a positive determinant, because a mirrored
                    // transform reverses the angular direction. Adding the rotation to
                    // counter-clockwise start and end angles would then select the wrong side of
                    // the circle.
                    if (ocs.isDefault && scale != null && t.determinant() > 0.0) {
                        scene.entities += CadEntity.Arc(
                            layerName, color, handle, t.apply(c), r * scale,
                            start0 + t.rotationDeg(), end0 + t.rotationDeg(), style
                        )
                    } else {
                        var start = Math.toRadians(start0)
                        var end = Math.toRadians(end0)
                        // The end angle is moved forward by whole turns until it exceeds the
                        // start, so the sweep is always counter-clockwise and positive. For
                        // example, 350° to 10° becomes a 20° sweep.
                        while (end <= start) end += PI * 2.0
                        val sweep = end - start
                        // There is about one segment per 3.75° (π/48), clamped to 8..144. A 90°
                        // arc gets 24 steps and 25 points, and a 10° arc is raised to 8 steps.
                        val steps = max(8, min(144, ceil(sweep / (PI / 48.0)).toInt()))
                        val pts = List(steps + 1) { i ->
                            val a = start + sweep * i / steps
                            t.apply(ocs.point(c.x + cos(a) * r, c.y + sin(a) * r, z))
                        }
                        scene.entities += CadEntity.Polyline(layerName, color, handle, pts, false, style)
                    }
                }
            }
            "ELLIPSE" -> {
                val c = Point2(vd(rec, 10, 0.0), vd(rec, 20, 0.0))
                val major = Point2(vd(rec, 11, 0.0), vd(rec, 21, 0.0))
                // Code 11/21 is the major-axis vector relative to the center, so its length is the
                // semi-major axis a. Code 40 is the minor-to-major ratio, so b = ratio × a.
                val a = hypot(major.x, major.y)
                val b = abs(vd(rec, 40, 1.0)) * a
                if (a > 0 && b > 0) {
                    val rotation = atan2(major.y, major.x)
                    val start = vd(rec, 41, 0.0)
                    var end = vd(rec, 42, PI * 2.0)
                    // Parameters 41/42 are in radians and default to a full 0..2π. As with arcs,
                    // the end is advanced past the start.
                    while (end <= start) end += PI * 2.0
                    val sweep = end - start
                    // One segment per 5° (π/36), clamped to 16..144, so a full ellipse gets 72
                    // steps.
                    val steps = max(16, min(144, ceil(sweep / (PI / 36.0)).toInt()))
                    val cr = cos(rotation)
                    val sr = sin(rotation)
                    val points = List(steps + 1) { i ->
                        val angle = start + sweep * i / steps
                        val x = cos(angle) * a
                        val y = sin(angle) * b
                        t.apply(Point2(c.x + x * cr - y * sr, c.y + x * sr + y * cr))
                    }
                    // The polyline is only flagged closed when the sweep covers a full turn within
                    // 1e-6.
                    scene.entities += CadEntity.Polyline(
                        layerName, color, handle, points, sweep >= PI * 2.0 - 1e-6, style
                    )
                }
            }
            "TOLERANCE" -> {
                val text = decodeDxfText(v(rec, 1, ""))
                if (text.isNotBlank() && hasFinite(rec, 10, 20)) {
                    scene.entities += CadEntity.Text(
                        layerName, color, handle,
                        t.apply(Point2(vd(rec, 10, 0.0), vd(rec, 20, 0.0))),
                        text,
                        max(1e-6, vd(rec, 40, 2.5) * max(1e-9, t.scaleY())),
                        t.rotationDeg(), style
                    )
                }
            }
            "SOLID", "TRACE", "3DFACE" -> {
                val ocs = ocs(rec)
                // Missing corners read as NaN, so a fourth corner absent from the record can be
                // detected and replaced by the third.
                val points = (0..3).map { i ->
                    val x = vd(rec, 10 + i, Double.NaN)
                    val y = vd(rec, 20 + i, Double.NaN)
                    if (type == "3DFACE") t.apply(Point2(x, y))
                    else t.apply(ocs.point(x, y, vd(rec, 30 + i, 0.0)))
                }
                // Returning here also skips the layer registration at the end of the method for a
                // face with fewer than three finite corners.
                if (!points.take(3).all { it.x.isFinite() && it.y.isFinite() }) return
                val p0 = points[0]
                val p1 = points[1]
                val p2 = points[2]
                val p3 = points[3].takeIf { it.x.isFinite() && it.y.isFinite() } ?: p2
                if (type != "3DFACE") {
                    // Les codes SOLID/TRACE sont croisés : 2 et 3 décrivent le périmètre.
                    val polygon = if (p2 == p3) listOf(p0, p1, p2) else listOf(p0, p1, p3, p2)
                    scene.entities += CadEntity.Polyline(
                        layerName,
                        color,
                        handle,
                        polygon,
                        true,
                        style.copy(sourceType = "SOLID"),
                    )
                } else {
                    // In the low four bits of code 70, bit i hides the edge from corner i to
                    // corner i+1 (wrapping to corner 0). For example, flags 1 hides p0→p1 and
                    // draws the other three edges as separate lines.
                    val flags = vi(rec, 70, 0) and 0x0F
                    val all = listOf(p0, p1, p2, p3)
                    // With no hidden edges, a repeated fourth corner is dropped so that a
                    // triangular face becomes a closed three-point polyline.
                    if (flags == 0) {
                        scene.entities += CadEntity.Polyline(
                            layerName, color, handle,
                            if (p2 == p3) all.dropLast(1) else all, true, style
                        )
                    } else {
                        // A hidden-edge face is emitted as individual lines. Degenerate edges
                        // whose ends coincide are skipped.
                        for (i in all.indices) {
                            val a = all[i]
                            val b = all[(i + 1) % all.size]
                            if ((flags and (1 shl i)) == 0 && a != b) {
                                scene.entities += CadEntity.Line(
                                    layerName, color, handle, a, b, style
                                )
                            }
                        }
                    }
                }
            }
            "LWPOLYLINE", "MDT_POLYLINE3D" -> {
                val lw = lwVertices(rec)
                val closed = vi(rec, 70, 0) and 1 != 0
                val ocs = ocs(rec)
                val elevation = vd(rec, 38, 0.0)
                // MDT_POLYLINE3D vertices are transformed as they are, with no bulge expansion,
                // OCS or elevation. LWPOLYLINE vertices are bulge-expanded, then lifted to the
                // elevation in code 38 and projected through the OCS.
                val points = if (type == "MDT_POLYLINE3D") {
                    lw.first.map(t::apply)
                } else {
                    expandBulges(lw.first, lw.second, closed).map { t.apply(ocs.point(it.x, it.y, elevation)) }
                }
                if (points.size >= 2) scene.entities += CadEntity.Polyline(
                    layerName, color, handle, points, closed, style
                )
            }
            "SPLINE", "HELIX" -> {
                val pts = sampleSpline(rec).map(t::apply)
                val closed = vi(rec, 70, 0) and 1 != 0
                if (pts.size >= 2) scene.entities += CadEntity.Polyline(
                    layerName, color, handle, pts, closed, style
                )
            }
            "TEXT", "MTEXT", "ATTRIB", "ATTDEF" -> {
                // Continuation chunks under code 3 come before the final chunk under code 1,
                // matching how long MTEXT strings are split.
                val value = decodeDxfText(vals(rec, 3).plus(vals(rec, 1)).joinToString(""))
                if (value.isNotBlank()) {
                    // The second alignment point (11/21) is only used for non-MTEXT text with a
                    // non-default justification under code 72 or 73, and only when that point is
                    // finite.
                    val usesSecondAlignment = type != "MTEXT" && (
                        vi(rec, 72, 0) != 0 || vi(rec, 73, 0) != 0
                    ) && hasFinite(rec, 11, 21)
                    val xCode = if (usesSecondAlignment) 11 else 10
                    val yCode = if (usesSecondAlignment) 21 else 20
                    val zCode = if (usesSecondAlignment) 31 else 30
                    // An MTEXT with a direction vector and no explicit rotation takes its angle
                    // from that vector. For example, direction (0, 1) gives 90°.
                    val angleCode = if (type == "MTEXT" && hasFinite(rec, 11, 21) &&
                        v(rec, 50, "").isBlank()
                    ) {
                        Math.toDegrees(atan2(vd(rec, 21, 0.0), vd(rec, 11, 1.0)))
                    } else vd(rec, 50, 0.0)
                    val point: Point2
                    val angle: Double
                    val scale: Double
                    if (type == "MTEXT") {
                        // Un MTEXT n'est pas projeté par son OCS.
                        point = t.apply(Point2(vd(rec, xCode, 0.0), vd(rec, yCode, 0.0)))
                        angle = angleCode + t.rotationDeg()
                        scale = max(1e-9, t.scaleY())
                    } else {
                        val ocs = ocs(rec)
                        point = t.apply(ocs.point(
                            vd(rec, xCode, 0.0),
                            vd(rec, yCode, 0.0),
                            vd(rec, zCode, 0.0),
                        ))
                        // The angle and height are derived by pushing the text's local X and Y
                        // axes through the OCS and the transform. Mirroring or non-uniform scaling
                        // therefore yields the direction and height actually seen on screen.
                        val axis = Math.toRadians(angleCode)
                        val xAxis = t.vector(ocs.vector(cos(axis), sin(axis), 0.0))
                        angle = Math.toDegrees(atan2(xAxis.y, xAxis.x))
                        val yAxis = t.vector(ocs.vector(-sin(axis), cos(axis), 0.0))
                        scale = max(1e-9, hypot(yAxis.x, yAxis.y))
                    }
                    // The height comes from code 40 (2.5 when absent) times the derived scale. The
                    // same value is the unit for the alignment offset below.
                    val textHeight = max(1e-6, vd(rec, 40, 2.5) * scale)
                    val alignment = if (usesSecondAlignment) {
                        // Décalage du point 10:20 dans le repère du texte, en hauteurs de texte.
                        val halign = vi(rec, 72, 0).coerceIn(0, 5)
                        val valign = vi(rec, 73, 0).coerceIn(0, 3)
                        // The offset from the alignment point to the first point (10/20) is
                        // expressed in the text's own axes, in text heights. For example, with
                        // angle 0, height 2 and the first point 4 right and 1 below, the offset is
                        // (2, -0.5).
                        val ap: Point2? = if (hasFinite(rec, 10, 20)) {
                            val actual = t.apply(ocs(rec).point(
                                vd(rec, 10, 0.0),
                                vd(rec, 20, 0.0),
                                vd(rec, 30, 0.0),
                            ))
                            val dx = actual.x - point.x
                            val dy = actual.y - point.y
                            val angleRad = Math.toRadians(angle)
                            val cosA = cos(angleRad)
                            val sinA = sin(angleRad)
                            Point2(
                                (dx * cosA + dy * sinA) / textHeight,
                                (-dx * sinA + dy * cosA) / textHeight,
                            )
                        } else null
                        CadTextAlignment(halign, valign, ap)
                    } else null
                    scene.entities += CadEntity.Text(
                        layerName, color, handle, point, value, textHeight, angle, style, alignment
                    )
                }
            }
            "MLEADER", "MULTILEADER" -> {
                // The anchor is the first point found under 110/120, then 10/20, then 11/21. If
                // none exists, codes 10/20 are read with zero defaults.
                val anchor = (
                    pairedPoints(rec, 110, 120).firstOrNull()
                        ?: pairedPoints(rec, 10, 20).firstOrNull()
                        ?: pairedPoints(rec, 11, 21).firstOrNull()
                )
                val content = decodeDxfText(vals(rec, 304).plus(vals(rec, 1)).joinToString(""))
                if (content.isNotBlank()) {
                    val point = anchor?.let(t::apply)
                        ?: t.apply(Point2(vd(rec, 10, 0.0), vd(rec, 20, 0.0)))
                    scene.entities += CadEntity.Text(
                        layerName, color, handle, point,
                        content,
                        max(1e-6, vd(rec, 140, 2.5) * max(1e-9, t.scaleY())),
                        t.rotationDeg(),
                        style
                    )
                }
            }
            "INSERT", "MINSERT" -> {
                val rawBlockName = v(rec, 2, "").trim()
                val blockName = rawBlockName.uppercase()
                // An unknown block drops the insert. It returns before the layer registration, so
                // the layer name of such an insert is not recorded.
                val block = blocks[blockName] ?: return
                val sx = vd(rec, 41, 1.0)
                val sy = vd(rec, 42, 1.0)
                val rotation = vd(rec, 50, 0.0)
                // Column and row counts are clamped to 1..1000 each. Their product is then capped
                // at 250000, and a larger grid such as 600 × 500 raises an
                // IllegalArgumentException instead of expanding.
                val columns = max(1, vi(rec, 70, 1)).coerceAtMost(1000)
                val rows = max(1, vi(rec, 71, 1)).coerceAtMost(1000)
                if (columns.toLong() * rows > 250_000L) {
                    throw IllegalArgumentException("Réseau INSERT anormalement volumineux (${columns} × ${rows}).")
                }
                val colSpacing = vd(rec, 44, 0.0)
                val rowSpacing = vd(rec, 45, 0.0)
                val insertLinetype = linetype
                val insertLineweight = lineweight
                // The insert's resolved color, falling back to its layer color and then to its own
                // inherited color, becomes the BYBLOCK color for the block's records.
                val insertionColor = color ?: scene.layers[layerName]?.color ?: inheritedColor
                val insertOcs = ocs(rec)
                // Each grid cell gets its own combined transform, offset by column × colSpacing
                // and row × rowSpacing. For example, 3 columns and 2 rows at spacings 10 and 5
                // place copies at x 0, 10, 20 and y 0, 5.
                for (r in 0 until rows) for (c in 0 until columns) {
                    val m = combineOcs(
                        t,
                        vd(rec, 10, 0.0), vd(rec, 20, 0.0), vd(rec, 30, 0.0),
                        sx, sy, rotation, block.base,
                        Point2(c * colSpacing, r * rowSpacing),
                        insertOcs,
                    )
                    // The block's records are decoded with the insert's layer as the inherited
                    // layer, which is how records on layer 0 take the insert's layer.
                    for (child in block.records) addRecord(
                        scene, child, blocks, m, layerName, insertionColor, insertLinetype, insertLineweight,
                        alpha, ownerName, handle, rawBlockName, depth + 1
                    )
                }
            }
            "IMAGE", "WIPEOUT" -> {
                val origin = Point2(vd(rec, 10, Double.NaN), vd(rec, 20, Double.NaN))
                val uAxis = Point2(vd(rec, 11, Double.NaN), vd(rec, 21, Double.NaN))
                val vAxis = Point2(vd(rec, 12, Double.NaN), vd(rec, 22, Double.NaN))
                // The u and v vectors are per-pixel steps, and codes 13/23 give the size in
                // pixels. The corners are therefore origin, origin + u·width, origin + u·width +
                // v·height and origin + v·height.
                val width = abs(vd(rec, 13, 1.0))
                val height = abs(vd(rec, 23, 1.0))
                val values = listOf(origin.x, origin.y, uAxis.x, uAxis.y, vAxis.x, vAxis.y, width, height)
                // Only the image frame is drawn, and only when all eight values are finite and
                // both sizes are non-zero.
                if (values.all { it.isFinite() } && width > 0.0 && height > 0.0) {
                    val corners = listOf(
                        origin,
                        Point2(origin.x + uAxis.x * width, origin.y + uAxis.y * width),
                        Point2(
                            origin.x + uAxis.x * width + vAxis.x * height,
                            origin.y + uAxis.y * width + vAxis.y * height,
                        ),
                        Point2(origin.x + vAxis.x * height, origin.y + vAxis.y * height),
                    )
                    // Le cadre d'image du calque PL_LOGO_DGI n'est pas tracé.
                    if (!layerName.equals("PL_LOGO_DGI", true)) {
                        scene.entities += CadEntity.Polyline(
                            layerName, color, handle, corners.map(t::apply), true, style
                        )
                    }
                }
            }
            "MESH" -> addMeshEdges(scene, rec, layerName, color, handle, t, style)
            "MDT_MESH_EDGES" -> {
                // Edge endpoints arrive as loose pairs: 10/20/30 for the first end and 11/21/31
                // for the second. They accumulate here until an edge is complete.
                var x1: Double? = null
                var y1: Double? = null
                var x2: Double? = null
                var y2: Double? = null
                var z1 = 0.0
                var z2 = 0.0

                // Trace l'arête lue puis réinitialise les coordonnées.
                fun flush() {
                    val firstX = x1
                    val firstY = y1
                    val secondX = x2
                    val secondY = y2
                    if (firstX != null && firstY != null && secondX != null && secondY != null) {
                        val start = t.apply(Point2(firstX, firstY))
                        val end = t.apply(Point2(secondX, secondY))
                        scene.entities += CadEntity.Line(layerName, color, handle, start, end, style)
                    }
                    x1 = null
                    y1 = null
                    x2 = null
                    y2 = null
                    z1 = 0.0
                    z2 = 0.0
                }

                // The first pair holds the record type and is skipped. Unparsable coordinates
                // become null, and an edge with any null coordinate is discarded at flush.
                rec.drop(1).forEach { pair ->
                    when (pair.code) {
                        10 -> {
                            // A new first X while an edge is still pending means the previous edge
                            // had no code 31. It is flushed before its coordinates are
                            // overwritten.
                            if (x1 != null && x2 != null) {
                                flush()
                            }
                            x1 = pair.value.trim().toDoubleOrNull()
                        }
                        11 -> x2 = pair.value.trim().toDoubleOrNull()
                        20 -> y1 = pair.value.trim().toDoubleOrNull()
                        21 -> y2 = pair.value.trim().toDoubleOrNull()
                        30 -> z1 = pair.value.trim().toDoubleOrNull() ?: 0.0
                        // Code 31 closes an edge, so each edge is flushed as soon as its second Z
                        // arrives.
                        31 -> {
                            z2 = pair.value.trim().toDoubleOrNull() ?: 0.0
                            flush()
                        }
                    }
                }
                // A trailing edge without code 31 is flushed after the last pair. A lone first
                // point with no second X is dropped.
                if (x1 != null && x2 != null) {
                    flush()
                }
            }
            "HATCH" -> addHatch(scene, rec, layerName, color, handle, t, ocs(rec), style)
            "MPOLYGON" -> addHatch(scene, rec, layerName, color, handle, t, ocs(rec), style)
            "RAY", "XLINE" -> {
                // A missing direction defaults to (1, 0). The transformed direction is normalised
                // to unit length, and a near-zero result (norm ≤ 1e-12) adds nothing. XLINE is
                // flagged to extend both ways, RAY one way.
                val start = t.apply(Point2(vd(rec, 10, 0.0), vd(rec, 20, 0.0)))
                val vector = t.vector(
                    Point2(vd(rec, 11, 1.0), vd(rec, 21, 0.0))
                )
                val norm = hypot(vector.x, vector.y)
                if (norm > 1e-12) {
                    scene.entities += CadEntity.ConstructionLine(
                        layerName, color, handle, start,
                        Point2(vector.x / norm, vector.y / norm), type == "XLINE", style
                    )
                }
            }
        }
        // Enregistre le calque référencé s'il n'est pas encore déclaré.
        scene.layers.putIfAbsent(layerName, CadLayer(layerName, -1))
    }

}
