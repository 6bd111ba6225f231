/*
 * Pairs a text with sample points; center averages their x values and their y values separately.
 */
package ci.mdt.mobile.templates

import ci.mdt.mobile.model.Point2

data class Seed(val text: String, val samples: List<Point2>) {
    fun center(): Point2 = Point2(samples.map { it.x }.average(), samples.map { it.y }.average())
}
