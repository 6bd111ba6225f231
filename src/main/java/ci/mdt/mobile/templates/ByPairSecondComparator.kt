/*
 * Orders pairs by their Double second value; both pairs must be non-null or the comparison throws.
 */
package ci.mdt.mobile.templates

import java.util.Comparator
import kotlin.comparisons.compareValues

class ByPairSecondComparator<T> : Comparator<Pair<T, Double>> {
    override fun compare(a: Pair<T, Double>?, b: Pair<T, Double>?): Int = compareValues(a!!.second, b!!.second)
}
