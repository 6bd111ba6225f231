package ci.mdt.mobile.cad

/**
 * Métadonnées du calque (`visible` reste mutable).
 * `color` est l'ARGB déjà résolu, `aciColorIndex`/`trueColor` conservent les valeurs DXF originales.
 */
data class CadLayer(
    val name: String,
    val color: Int = 0xFFFFFFFF.toInt(),
    /** Visibilité effective à l'écran. */
    var visible: Boolean = true,
    val aciColorIndex: Int = 7,
    val trueColor: Int? = null,
    val linetype: String = "CONTINUOUS",
    val lineweight: Int = -3,
    val transparencyRaw: Int? = null,
    val resolvedAlpha: Int = 255,
    val flags: Int = 0,
    val plot: Boolean = true,
    val off: Boolean = false,
    val frozen: Boolean = false,
    val locked: Boolean = false,
    /** État d'affichage d'origine ; par défaut celui de `visible`. */
    val sourceVisible: Boolean = visible,
)
