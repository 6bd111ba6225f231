/*
 * Clips one segment against an axis-aligned window using the Liang-Barsky parametric test. clip
 * reports through its Boolean result and writes the visible endpoints and parameter range into
 * read-only fields, so callers read x0..y1 right after a true return. clipEdge narrows the shared
 * from/to range one window edge at a time.
 */
package ci.mdt.mobile.cad

import kotlin.ranges.coerceIn

/** Découpage d'un segment par une fenêtre rectangulaire (Liang-Barsky). */
class CadViewportClipper {
    /**
     * These hold the last clip result and are overwritten by each call; after a false return they
     * may mix old and partial values.
     */
    var x0 = 0.0
        private set
    var y0 = 0.0
        private set
    var x1 = 0.0
        private set
    var y1 = 0.0
        private set
    var from = 0.0
        private set
    var to = 1.0
        private set

    /**
     * Example: (-5,5)→(15,5) in window 0,0,10,10 gives from=0.25 and to=0.75, so the segment runs
     * (0,5)→(10,5). left must not exceed right, and top must not exceed bottom, or coerceIn
     * throws.
     */
    fun clip(
        ax: Double,
        ay: Double,
        bx: Double,
        by: Double,
        left: Double,
        top: Double,
        right: Double,
        bottom: Double
    ): Boolean {
        if (!ax.isFinite() || !ay.isFinite() || !bx.isFinite() || !by.isFinite()) return false
        val dX = bx - ax
        val dY = by - ay
        if (!dX.isFinite() || !dY.isFinite()) return false
        // The range is reset here because clipEdge only ever narrows it.
        from = 0.0
        to = 1.0
        if (!clipEdge(-dX, ax - left)) return false
        if (!clipEdge(dX, right - ax)) return false
        if (!clipEdge(-dY, ay - top)) return false
        if (!clipEdge(dY, bottom - ay)) return false
        // coerceIn absorbs rounding that could put an endpoint just outside the window.
        x0 = (ax + from * dX).coerceIn(left, right)
        y0 = (ay + from * dY).coerceIn(top, bottom)
        x1 = (ax + to * dX).coerceIn(left, right)
        y1 = (ay + to * dY).coerceIn(top, bottom)
        return true
    }

    private fun clipEdge(p: Double, q: Double): Boolean {
        return when {
            // A zero p means the segment is parallel to this edge, so it is kept only when its
            // start lies on the inner side.
            p == 0.0 -> q >= 0.0
            else -> {
                val r = q / p
                if (p < 0.0) {
                    from = maxOf(from, r)
                } else {
                    to = minOf(to, r)
                }
                from <= to
            }
        }
    }
}
