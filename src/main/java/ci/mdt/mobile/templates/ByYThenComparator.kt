/*
 * Orders Point2 values by a supplied base comparator first and falls back to comparing y only when
 * the base reports a tie.
 */
package ci.mdt.mobile.templates

import ci.mdt.mobile.model.Point2
import java.util.Comparator
import kotlin.comparisons.compareValues

class ByYThenComparator<T>(private val baseComparator: Comparator<T>) : Comparator<Point2> {
    override fun compare(a: Point2?, b: Point2?): Int {
        // Each point is cast to T for the base comparator, so a Point2 comparator such as
        // ByXComparator yields x-then-y order.
        val primary = baseComparator.compare(a!! as T, b!! as T)
        if (primary != 0) return primary
        return compareValues(a.y, b.y)
    }
}
