/*
 * Orders layout elements along a line tilted by the given slope, not by raw vertical position.
 */
package ci.mdt.mobile.scan

private class ParseDetailedSlopeComparator(private val slope: Double) : Comparator<OcrCoordinateParser.LayoutElement> {
    override fun compare(a: OcrCoordinateParser.LayoutElement, b: OcrCoordinateParser.LayoutElement): Int {
        // Each center's y has slope times its x taken off; e.g. slope 0.2 with center (50, 30)
        // gives 20.
        val pa = a.centerY - slope * a.centerX
        val pb = b.centerY - slope * b.centerX
        return compareValues(pa, pb)
    }
}
