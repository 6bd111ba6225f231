/*
 * Orders Point2 values by their x coordinate alone, so equal x compares as a tie; null arguments
 * throw.
 */
package ci.mdt.mobile.templates

import ci.mdt.mobile.model.Point2
import java.util.Comparator
import kotlin.comparisons.compareValues

class ByXComparator<T> : Comparator<Point2> {
    override fun compare(a: Point2?, b: Point2?): Int = compareValues(a!!.x, b!!.x)
}
