/*
 * Immutable value grouping an integer zone with the northern and swap flags.
 */
package ci.mdt.mobile.templates

data class ParcelCrs(
    val zone: Int,
    val northern: Boolean,
    val swap: Boolean,
)
