/*
 * Holds everything a parcel plan needs in one immutable value: contour and path point lists,
 * labels, named text fields, scale strings, and optional coordinate system, reference points,
 * document names and logo.
 */
package ci.mdt.mobile.templates

import android.graphics.Bitmap
import ci.mdt.mobile.model.IdentificationLabel
import ci.mdt.mobile.model.Point2

/**
 * As a data class, copy() is shallow, so copies share the same logo Bitmap and lists rather than
 * duplicating them.
 */
data class ParcelInput(
    val contours: List<List<Point2>>,
    val paths: List<List<Point2>>,
    val labels: List<IdentificationLabel>,
    val fields: Map<String, String>,
    val scale: String,
    val mapScale: String = "",
    val mark: Boolean = true,
    val crs: ParcelCrs? = null,
    val references: List<ParcelReference> = emptyList(),
    val documents: Set<String> = emptySet(),
    val logo: Bitmap? = null,
    val pathColors: List<Int> = emptyList(),
    val pathLayers: List<String> = emptyList(),
    val contourColors: List<Int> = emptyList(),
)
