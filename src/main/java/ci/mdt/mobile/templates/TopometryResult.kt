/*
 * Holds the polygon area, per-side distances, per-side bearings in grads and per-vertex angles in
 * grads.
 */
package ci.mdt.mobile.templates

data class TopometryResult(val area: Double, val distances: List<Double>, val gisementsGon: List<Double>, val anglesGon: List<Double>)
