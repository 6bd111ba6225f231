package ci.mdt.mobile.scan

private class ParseDetailedHeaderComparator(private val headerHeight: Double) : Comparator<OcrCoordinateParser.Table> {
    override fun compare(a: OcrCoordinateParser.Table, b: OcrCoordinateParser.Table): Int {
        // Regroupe les tables par bandes verticales de trois hauteurs d'en-tête
        fun band(t: OcrCoordinateParser.Table) = kotlin.math.round(t.top / (3.0 * headerHeight))
        // Band index is rounded: top 250 with header height 30 gives round(2.78) = 3.
        return compareValues(band(a), band(b))
    }
}
