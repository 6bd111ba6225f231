package ci.mdt.mobile.map

/**
 * Géométrie géographique de l'identification affichée sur la carte.
 *
 * @property contextPaths contours des objets cartographiques utiles.
 * @property contextColors couleurs optionnelles alignées sur les contours de contexte.
 * @property lot contour géographique du lot principal.
 * @property lots contours géographiques des lots liés.
 * @property frame cadre utilisé pour le cadrage initial de la carte.
 * @property circles tracé des cercles informatifs d'identification.
 * @property hatchedLots indique si les lots doivent être remplis par hachures.
 * @property center centre de l'identification.
 * @property labels étiquettes géographiques optionnelles.
 * @property lotColor couleur optionnelle du lot.
 * @property label libellé de cadrage de la carte.
 */
data class IdentificationGeoOverlay(
    val contextPaths: List<List<GeoPoint>>,
    val contextColors: List<Int> = emptyList(),
    val lot: List<GeoPoint>,
    val lots: List<List<GeoPoint>> = emptyList(),
    val frame: List<GeoPoint>,
    val circles: List<List<GeoPoint>> = emptyList(),
    val hatchedLots: Boolean = false,
    val center: GeoPoint,
    val labels: List<GeoLabel> = emptyList(),
    val lotColor: Int? = null,
    val label: String = "",
)
