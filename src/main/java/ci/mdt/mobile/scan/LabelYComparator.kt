/*
 * Orders labels by their y value, smallest first.
 */
package ci.mdt.mobile.scan

private class LabelYComparator : Comparator<OcrCoordinateParser.Label> {
    override fun compare(a: OcrCoordinateParser.Label, b: OcrCoordinateParser.Label): Int =
        compareValues(a.y, b.y)
}
