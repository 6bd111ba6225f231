/*
 * A UTM position: easting and northing in a numbered zone and hemisphere.
 */
package ci.mdt.mobile.geo

data class Utm(
    val easting: Double,
    val northing: Double,
    val zone: Int,
    val northern: Boolean,
)
