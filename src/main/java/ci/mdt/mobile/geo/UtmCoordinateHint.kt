/*
 * A suggested UTM zone and hemisphere, with an axis-swap flag, a confidence value and reason text.
 */
package ci.mdt.mobile.geo

data class UtmCoordinateHint(
    val zone: Int,
    val northern: Boolean,
    val swapXY: Boolean = false,
    val confidence: Int = 0,
    val reason: String = "",
)
