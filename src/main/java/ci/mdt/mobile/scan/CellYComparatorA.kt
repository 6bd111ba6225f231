/*
 * Orders cells by their y value, smallest first.
 */
package ci.mdt.mobile.scan

private class CellYComparatorA : Comparator<OcrCoordinateParser.Cell> {
    override fun compare(a: OcrCoordinateParser.Cell, b: OcrCoordinateParser.Cell): Int =
        compareValues(a.y, b.y)
}
