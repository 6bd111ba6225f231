package ci.mdt.mobile.templates

/** Repère nommé avec ses coordonnées x et y. */
data class ParcelReference(
    val name: String,
    val x: Double,
    val y: Double,
)
