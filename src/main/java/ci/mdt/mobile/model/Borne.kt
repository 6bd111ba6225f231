package ci.mdt.mobile.model

/** Une borne mesurée : coordonnées planes UTM, géodésie WGS84 et qualité de mesure. */
data class Borne(
    val id: Int,
    val x: Double,
    val y: Double,
    val utmZone: Int = 0,
    val northern: Boolean = true,
    // Coordonnées WGS84 ; null si non renseignées.
    val latitude: Double? = null,
    val longitude: Double? = null,
    val ellipsoidAltitude: Double? = null,
    val mslAltitude: Double? = null,
    val accuracyH: Float? = null,
    val accuracyV: Float? = null,
    val satellites: Int = 0,
    val usedSatellites: Int = 0,
    val readingsH: Int = 0,
    val readingsV: Int = 0,
    val capturedAt: Long = 0,
)
