/*
 * Holds a scene's flattened segment records with their shared origin and layer names.
 */
package ci.mdt.mobile.nativecad

data class NativeCadGeometry(
    val originX: Double,
    val originY: Double,
    val records: FloatArray,
    val layerNames: List<String>,
    val segmentCount: Int,
    val includesText: Boolean = false
)
