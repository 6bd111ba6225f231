/*
 * Refines a wrapped table ordering so that tables the wrapped comparator finds equal are then
 * ranked by center.
 */
package ci.mdt.mobile.scan

private class ParseDetailedCenterComparator(private val prev: Comparator<OcrCoordinateParser.Table>) :
    Comparator<OcrCoordinateParser.Table> {
    override fun compare(a: OcrCoordinateParser.Table, b: OcrCoordinateParser.Table): Int {
        val band = prev.compare(a, b)
        // Any nonzero result from the wrapped comparator decides alone.
        if (band != 0) return band
        return compareValues(a.center, b.center)
    }
}
