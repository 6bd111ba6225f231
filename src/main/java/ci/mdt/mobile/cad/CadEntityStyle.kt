/*
 * Holds one entity's style attributes as an immutable value. Every property has a default, so
 * callers can fill only what they know and change the rest with copy().
 */
package ci.mdt.mobile.cad

/**
 * Raw values such as linetype, lineweight and transparency sit beside resolved counterparts, and
 * the class never derives or checks one from the other.
 */
data class CadEntityStyle(
    val sourceType: String = "",
    val sourceLayer: String = "0",
    val ownerHandle: String = "",
    val parentEntityType: String = "",
    val parentHandle: String = "",
    val parentBlockName: String = "",
    val aciColorIndex: Int? = null,
    val trueColor: Int? = null,
    val colorName: String = "",
    val linetype: String = "",
    val resolvedLinetype: String = "",
    val linetypeScale: Double = 1.0,
    val lineweight: Int? = null,
    val resolvedLineweight: Int? = null,
    val transparencyRaw: Int? = null,
    val resolvedAlpha: Int? = null,
    val thickness: Double = 0.0,
    val textStyle: String = "",
    val textWidthFactor: Double = 1.0,
    val textObliqueDeg: Double = 0.0
)
