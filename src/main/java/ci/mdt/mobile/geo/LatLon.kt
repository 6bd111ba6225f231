package ci.mdt.mobile.geo

/** Position géographique WGS84, en degrés décimaux. */
data class LatLon(val latitude: Double, val longitude: Double)
