/*
 * Holds one selected lot as an immutable value: its outline and center as Point2 values, plus
 * surrounding paths, labels, source strings and UTM settings, where every field except lot and
 * center has a default.
 */
package ci.mdt.mobile.model

/**
 * selectedAt is stamped when the constructor runs and takes part in equals, so two otherwise
 * identical selections made in different milliseconds compare unequal, while copy keeps the old
 * stamp unless given a new one; nothing checks that contextPaths, contextColors, contextKinds and
 * contextLayers have matching sizes.
 */
data class SelectedLotData(
    val lot: List<Point2>,
    val center: Point2,
    val contextPaths: List<List<Point2>> = emptyList(),
    val contextColors: List<Int> = emptyList(),
    val labels: List<IdentificationLabel> = emptyList(),
    val lotColor: Int? = null,
    val utmZone: Int = 0,
    val northern: Boolean = true,
    val swapXYForGeoref: Boolean = false,
    val sourceName: String = "",
    val sourceLayer: String = "",
    val sourceHandle: String = "",
    val lotLabel: String = "",
    val ilotLabel: String = "",
    val quartierLabel: String = "",
    val sectionLabel: String = "",
    val parcelleLabel: String = "",
    val contextKinds: List<String> = emptyList(),
    val contextLayers: List<String> = emptyList(),
    val selectedAt: Long = System.currentTimeMillis()
)
