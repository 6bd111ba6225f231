package ci.mdt.mobile.map

/**
 * Étiquette de carte en coordonnées réelles.
 *
 * @property text texte de l'étiquette.
 * @property point ancre géographique de l'étiquette.
 */
data class GeoLabel(
    val text: String,
    val point: GeoPoint,
    val color: Int? = null,
    val role: String = "",
)
