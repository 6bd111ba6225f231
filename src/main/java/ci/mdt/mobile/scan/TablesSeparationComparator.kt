/*
 * Ranks tables by a score, lowest first.
 */
package ci.mdt.mobile.scan

private class TablesSeparationComparator : Comparator<OcrCoordinateParser.Table> {
    override fun compare(a: OcrCoordinateParser.Table, b: OcrCoordinateParser.Table): Int {
        // Score is separation plus eight times the y gap between x and y; e.g. separation 2 and
        // gap 0.5 give 6.
        fun valueOf(t: OcrCoordinateParser.Table) = t.separation + kotlin.math.abs(t.x.y - t.y.y) * 8.0
        return compareValues(valueOf(a), valueOf(b))
    }
}
