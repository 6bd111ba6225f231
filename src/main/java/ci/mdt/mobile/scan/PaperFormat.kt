package ci.mdt.mobile.scan

/** Formats de page supportés. */
enum class PaperFormat(
    val label: String,
    /** Dimensions en points PDF, sens portrait (largeur < hauteur). */
    val portraitWidthPt: Int,
    val portraitHeightPt: Int,
    /** Dimensions en twips, sens portrait. */
    val widthTwips: Int,
    val heightTwips: Int
) {
    /**
     * There are 20 twips per point, so 595 pt gives 11900, close to 11906.
     */
    A4("A4", 595, 842, 11906, 16838),
    A3("A3", 842, 1191, 16838, 23811)
}
