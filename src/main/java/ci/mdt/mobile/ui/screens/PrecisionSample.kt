/*
 * Holds one timestamped reading: latitude, longitude, UTM, two optional altitudes, and optional
 * horizontal and vertical accuracies.
 */
package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.geo.Utm

internal data class PrecisionSample(
    val latitude: Double,
    val longitude: Double,
    val utm: Utm,
    val ellipsoidAltitude: Double?,
    val mslAltitude: Double?,
    val accuracyH: Float?,
    val accuracyV: Float?,
    val timestamp: Long,
)
