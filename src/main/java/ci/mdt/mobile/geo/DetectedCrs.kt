/*
 * Describes a detected coordinate system; zone and hemisphere default to null.
 */
package ci.mdt.mobile.geo

data class DetectedCrs(
    val epsg: Int,
    val name: String,
    val shortName: String,
    val zone: Int? = null,
    val northern: Boolean? = null,
    val automatic: Boolean = true
)
