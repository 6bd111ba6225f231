/*
 * Orders layout elements along a line tilted by the given slope, not by raw vertical position.
 */
package ci.mdt.mobile.scan

private class CandidatesSlopeComparator(private val slope: Double) : Comparator<OcrCoordinateParser.LayoutElement> {
    override fun compare(a: OcrCoordinateParser.LayoutElement, b: OcrCoordinateParser.LayoutElement): Int {
        // Each center's y has slope times its x taken off; e.g. slope 0.1 with center (100, 50)
        // gives 40.
        val pa = a.centerY - slope * a.centerX
        val pb = b.centerY - slope * b.centerX
        return compareValues(pa, pb)
    }
}
