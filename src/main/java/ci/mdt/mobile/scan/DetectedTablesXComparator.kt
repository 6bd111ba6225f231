/*
 * Orders cells by their x value, smallest first.
 */
package ci.mdt.mobile.scan

private class DetectedTablesXComparator : Comparator<OcrCoordinateParser.Cell> {
    override fun compare(a: OcrCoordinateParser.Cell, b: OcrCoordinateParser.Cell): Int =
        compareValues(a.x, b.x)
}
