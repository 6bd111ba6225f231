package ci.mdt.mobile.model

/**
 * Snapshot des mesures GNSS : position, précision, vitesse, cap et nombre de satellites par constellation.
 */
data class GnssSnapshot(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val altitude: Double? = null,
    val mslAltitude: Double? = null,
    val accuracyH: Float? = null,
    val accuracyV: Float? = null,
    val satellites: Int = 0,
    val usedSatellites: Int = 0,
    val gpsSatellites: Int = 0,
    val gpsUsed: Int = 0,
    val glonassSatellites: Int = 0,
    val glonassUsed: Int = 0,
    val beidouSatellites: Int = 0,
    val beidouUsed: Int = 0,
    val galileoSatellites: Int = 0,
    val galileoUsed: Int = 0,
    val speedMps: Float? = null,
    val bearing: Float? = null,
    val provider: String = "",
    val timestamp: Long = 0L,
)
