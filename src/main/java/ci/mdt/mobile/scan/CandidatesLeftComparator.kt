/*
 * Orders layout elements by their left value, ascending, so candidates sort from smallest left
 * first.
 */
package ci.mdt.mobile.scan

private class CandidatesLeftComparator : Comparator<OcrCoordinateParser.LayoutElement> {
    override fun compare(a: OcrCoordinateParser.LayoutElement, b: OcrCoordinateParser.LayoutElement): Int =
        compareValues(a.left, b.left)
}
