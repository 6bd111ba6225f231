/*
 * Orders parsed rows by their table value, smallest first.
 */
package ci.mdt.mobile.scan

private class ParseDetailedTableComparator : Comparator<OcrCoordinateParser.ParsedRow> {
    override fun compare(a: OcrCoordinateParser.ParsedRow, b: OcrCoordinateParser.ParsedRow): Int =
        compareValues(a.table, b.table)
}
