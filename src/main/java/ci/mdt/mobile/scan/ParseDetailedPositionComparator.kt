/*
 * Orders parsed rows by the wrapped comparator first, then by position among rows it reports
 * equal.
 */
package ci.mdt.mobile.scan

private class ParseDetailedPositionComparator(private val prev: Comparator<OcrCoordinateParser.ParsedRow>) :
    Comparator<OcrCoordinateParser.ParsedRow> {
    override fun compare(a: OcrCoordinateParser.ParsedRow, b: OcrCoordinateParser.ParsedRow): Int {
        val table = prev.compare(a, b)
        // Position is compared only on a tie.
        if (table != 0) return table
        return compareValues(a.position, b.position)
    }
}
