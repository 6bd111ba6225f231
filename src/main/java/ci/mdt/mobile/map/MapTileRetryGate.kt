/*
 * Holds a per-key retry deadline in memory. defer sets the deadline, allowed refuses the key until
 * then and forgets it afterwards, and clear drops it early.
 */
package ci.mdt.mobile.map

/** Mémoire en RAM des tentatives différées. */
internal class MapTileRetryGate(private val maximum: Int = 1_024) {
    private val until = LinkedHashMap<String, Long>()

    fun allowed(
        key: String,
        now: Long,
    ): Boolean {
        val blockedUntil = until[key] ?: return true
        if (now < blockedUntil) return false
        until.remove(key)
        return true
    }

    fun defer(
        key: String,
        missing: Boolean,
        now: Long,
    ) {
        // Removing the key first moves it to the end of insertion order, so a re-deferred key is
        // evicted last.
        until.remove(key)
        // Missing tiles wait 300,000 ms and other failures wait 5,000 ms. For example, a failure
        // at now=1,000 blocks the key until 6,000.
        until[key] = now + if (missing) {
            300_000L
        } else {
            5_000L
        }
        // Évince les entrées les plus anciennes au-delà de la capacité.
        while (until.size > maximum) {
            val oldest = until.keys.first()
            until.remove(oldest)
        }
    }

    fun clear(key: String) {
        until.remove(key)
    }
}
