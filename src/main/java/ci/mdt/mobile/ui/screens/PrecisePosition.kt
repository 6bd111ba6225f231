/*
 * Holds one position as latitude, longitude and UTM, with optional altitudes and accuracies plus
 * horizontal and vertical reading counts.
 */
package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.geo.Utm

internal data class PrecisePosition(
    val latitude: Double,
    val longitude: Double,
    val utm: Utm,
    val ellipsoidAltitude: Double?,
    val mslAltitude: Double?,
    val accuracyH: Float?,
    val accuracyV: Float?,
    val readingsH: Int,
    val readingsV: Int,
)
