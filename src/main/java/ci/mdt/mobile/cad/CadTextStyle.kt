package ci.mdt.mobile.cad

/** Style de texte DXF (hauteur fixe, facteur de largeur, obliquité, polices). */
data class CadTextStyle(
    val name: String,
    val flags: Int = 0,
    val fixedHeight: Double = 0.0,
    val widthFactor: Double = 1.0,
    val obliqueDeg: Double = 0.0,
    val fontFile: String = "",
    val bigFontFile: String = ""
)
