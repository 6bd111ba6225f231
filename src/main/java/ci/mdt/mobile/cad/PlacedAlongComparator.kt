/*
 * Orders Placed values by their along property in ascending natural order.
 */
package ci.mdt.mobile.cad

private class PlacedAlongComparator : Comparator<Placed> {
            override fun compare(first: Placed, second: Placed): Int = compareValues(first.along, second.along)
        }
