package ci.mdt.mobile.templates

import ci.mdt.mobile.model.Point2
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

// This part of the TemplateV2ProductionEngine object holds the geometry helpers
// (clipping and hatch segments) and the DXF text helpers that centre, fit and size
// text inside a table cell, plus the north-arrow line builder.
// Members used here that are declared elsewhere in the object: dxfLine, normaliseDxf, fmt, Bounds.
object TemplateV2ProductionEngine {
  private enum class DtTextAlign { LEFT, CENTER }

    // Liang-Barsky clipping: returns the parameter interval of segment a-b that lies inside r.
    private fun clipInterval(a: Point2, b: Point2, r: Bounds): Pair<Double, Double>? {
        var t0 = 0.0
        var t1 = 1.0
        val dx = b.x - a.x
        val dy = b.y - a.y
        fun step(p: Double, q: Double): Boolean {
            if (abs(p) < 1e-15) return q >= 0.0
            val t = q / p
            if (p < 0.0) {
                if (t > t1) return false
                if (t > t0) t0 = t
            } else {
                if (t < t0) return false
                if (t < t1) t1 = t
            }
            return true
        }
        if (!step(-dx, a.x - r.minX)) return null
        if (!step(dx, r.maxX - a.x)) return null
        if (!step(-dy, a.y - r.minY)) return null
        if (!step(dy, r.maxY - a.y)) return null
        return t0 to t1
    }
    private fun hatchPolygonSegments(poly: List<Point2>, spacing: Double): List<Pair<Point2, Point2>> {
        if (poly.size < 3 || spacing <= 1e-9) return emptyList()
        // Hatching runs at 45 degrees: points are rotated into (u, v) space and back.
        val d = 1.0 / sqrt(2.0)
        fun uv(p: Point2): Point2 = Point2((p.x + p.y) * d, (-p.x + p.y) * d)
        fun xy(u: Double, v: Double): Point2 = Point2((u - v) * d, (u + v) * d)
        val pr = poly.map(::uv)
        val minY = pr.minOf { it.y }
        val maxY = pr.maxOf { it.y }
        var y = floor(minY / spacing) * spacing
        val out = ArrayList<Pair<Point2, Point2>>()
        while (y <= maxY + 1e-9) {
            val xs = ArrayList<Double>()
            for (i in pr.indices) {
                val a = pr[i]
                val b = pr[(i + 1) % pr.size]
                if (abs(b.y - a.y) < 1e-12) continue
                val yMin = min(a.y, b.y)
                val yMax = max(a.y, b.y)
                if (y < yMin || y >= yMax) continue
                val t = (y - a.y) / (b.y - a.y)
                xs.add(a.x + (b.x - a.x) * t)
            }
            xs.sort()
            var i = 0
            while (i + 1 < xs.size) {
                val x0 = xs[i]
                val x1 = xs[i + 1]
                if (x1 - x0 > 1e-6) out.add(xy(x0, y) to xy(x1, y))
                i += 2
            }
            y += spacing
        }
        return out
    }
    private fun centerTextVisuallyByHandleRequired(raw: String, handle: String, cell: Bounds, verticalMiddle: Boolean): String {
        val toks = normaliseDxf(raw).split('\n').toMutableList()
        var obj = -1
        var i = 0
        while (i + 1 < toks.size) {
            if (toks[i].trim() == "5" && toks[i+1].trim().equals(handle, true)) { obj = i; break }
            i += 2
        }
        check(obj >= 0) { "HANDLE officiel $handle introuvable : centrage PL interrompu." }
        var start = obj
        while (start >= 2 && toks[start - 2].trim() != "0") start -= 2
        if (start >= 2) start -= 2
        var end = obj + 2
        while (end + 1 < toks.size && toks[end].trim() != "0") end += 2
        check(start + 1 < toks.size && toks[start + 1].trim().equals("TEXT", true)) { "Le HANDLE $handle" }
        val obj0 = toks.subList(start, end).toMutableList()
        fun val0(code: String): String? {
            var k = 2
            while (k + 1 < obj0.size) { if (obj0[k].trim() == code) return obj0[k+1]; k += 2 }
            return null
        }
        fun setFirst(code: String, value: String) {
            var k = 2
            while (k + 1 < obj0.size) { if (obj0[k].trim() == code) { obj0[k+1] = value; return }; k += 2 }
            error("Le HANDLE $handle ne contient pas le groupe DXF $code attendu.")
        }
        val txt = val0("1").orEmpty()
        val height = val0("40")?.trim()?.toDoubleOrNull()?.coerceAtLeast(0.000001) ?: 2.5
        val widthFactor = val0("41")?.trim()?.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 } ?: 1.0
        var units = 0.0
        txt.forEach { ch -> units += when (ch) { '@','M','W','m','w' -> 0.88; 'I','i','l','1','.',',',':',';','\'' -> 0.30; ' ' -> 0.34; else -> 0.58 } }
        val height2 = min(height, max(cell.width * 0.92, 1.0) / (max(units, 0.50) * widthFactor)).coerceAtLeast(height * 0.48)
        val x = cell.cx - (units * height2 * widthFactor) / 2.0
        val oldY = val0("20")?.trim()?.toDoubleOrNull() ?: cell.cy
        // DXF anchors text at its baseline, so the baseline is set below the cell centre for visual centring.
        val y = if (verticalMiddle) cell.cy - 0.35 * height2 else oldY
        setFirst("10", fmt(x)); setFirst("20", fmt(y)); setFirst("40", fmt(height2))
        val out = ArrayList<String>(toks.size)
        out.addAll(toks.subList(0, start)); out.addAll(obj0); out.addAll(toks.subList(end, toks.size))
        return out.joinToString("\n")
    }
    private fun estimateDtTextUnits(text: String): Double {
        var units = 0.0
        text.forEach { ch ->
            units += when (ch) {
                '@', 'M', 'W', 'm', 'w' -> 0.88
                'I', 'i', 'l', '1', '.', ',', ':', ';', '\'' -> 0.30
                ' ' -> 0.34
                else -> 0.58
            }
        }
        return units
    }
    private fun estimateDtVisualTextWidth(text: String, height: Double, widthFactor: Double = 1.0): Double {
        return estimateDtTextUnits(text) * height * widthFactor * 1.36 * 1.06
    }
    private fun fitDtTextHeight(text: String, requestedHeight: Double, cellWidth: Double, widthFactor: Double = 1.0, padding: Double = 0.12, minHeight: Double = 0.085): Double {
        val usable = kotlin.math.max(0.05, cellWidth - 2.0 * padding)
        val units = kotlin.math.max(estimateDtTextUnits(text), 0.50)
        val fitted = usable / (units * widthFactor * 1.36 * 1.06)
        return min(requestedHeight, fitted).coerceAtLeast(minHeight)
    }
    private fun fitDtTextByHandleRequired(raw: String, handle: String, cell: Bounds, align: DtTextAlign, maxHeight: Double, padding: Double = 0.12): String {
        val toks = normaliseDxf(raw).split('\n').toMutableList()
        var obj = -1
        var i = 0
        while (i + 1 < toks.size) {
            if (toks[i].trim() == "5" && toks[i+1].trim().equals(handle, true)) { obj = i; break }
            i += 2
        }
        check(obj >= 0) { "HANDLE officiel $handle introuvable : mise en page DT interrompue." }
        var start = obj
        while (start >= 2 && toks[start - 2].trim() != "0") start -= 2
        if (start >= 2) start -= 2
        var end = obj + 2
        while (end + 1 < toks.size && toks[end].trim() != "0") end += 2
        check(start + 1 < toks.size && toks[start + 1].trim().equals("TEXT", true)) { "Le HANDLE $handle" }
        val obj0 = toks.subList(start, end).toMutableList()
        fun val0(code: String): String? {
            var k = 2
            while (k + 1 < obj0.size) { if (obj0[k].trim() == code) return obj0[k+1]; k += 2 }
            return null
        }
        fun setFirst(code: String, value: String) {
            var k = 2
            while (k + 1 < obj0.size) { if (obj0[k].trim() == code) { obj0[k+1] = value; return }; k += 2 }
            error("Le HANDLE $handle ne contient pas le groupe DXF $code attendu.")
        }
        val txt = val0("1").orEmpty()
        val oldH = val0("40")?.trim()?.toDoubleOrNull()?.coerceAtLeast(0.000001) ?: maxHeight
        val widthFactor = val0("41")?.trim()?.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 } ?: 1.0
        val height = fitDtTextHeight(txt, min(oldH, maxHeight), cell.width, widthFactor, padding)
        val visualWidth = estimateDtVisualTextWidth(txt, height, widthFactor)
        val x = when (align) {
            DtTextAlign.LEFT -> cell.minX + padding
            DtTextAlign.CENTER -> cell.cx - visualWidth / 2.0
        }
        val y = cell.cy - 0.35 * height // DXF anchors baseline: visual centring uses a baseline below the box centre.
        setFirst("10", fmt(x))
        setFirst("20", fmt(y))
        setFirst("40", fmt(height))
        // Drop alignment point and justification groups so the text stays anchored at group 10/20.
        var r = 2
        while (r + 1 < obj0.size) {
            if (obj0[r].trim() in setOf("11", "21", "31", "72", "73")) {
                obj0.removeAt(r); obj0.removeAt(r)
            } else r += 2
        }
        val out = ArrayList<String>(toks.size)
        out.addAll(toks.subList(0, start)); out.addAll(obj0); out.addAll(toks.subList(end, toks.size))
        return out.joinToString("\n")
    }
    private fun buildDtNorthArrowLines(): String {
        val groups = listOf(
            listOf(Point2(10.446, 18.741), Point2(10.446, 20.710)),
            listOf(Point2(10.281, 20.049), Point2(10.613, 20.049), Point2(10.446, 20.710), Point2(10.281, 20.049)),
            listOf(Point2(10.281, 18.835), Point2(10.281, 18.741), Point2(10.613, 18.741), Point2(10.613, 18.840), Point2(10.281, 18.835)),
            listOf(Point2(10.446, 20.049), Point2(10.613, 20.049), Point2(10.446, 20.710), Point2(10.446, 20.049)),
            listOf(Point2(10.281, 18.835), Point2(10.281, 18.741), Point2(10.446, 18.741), Point2(10.446, 18.838), Point2(10.281, 18.835))
        )
        val sb = StringBuilder()
        groups.forEach { pts ->
            pts.zipWithNext().forEach { (a, b) -> sb.append(dxfLine("CADRES", a, b)) }
        }
        return sb.toString()
    }
}
