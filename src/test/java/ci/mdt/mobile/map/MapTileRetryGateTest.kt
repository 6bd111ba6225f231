/*
 * Checks MapTileRetryGate's per-key delays and its capacity. A tile deferred as missing is held
 * back 300 000 ms and any other failure 5 000 ms, each allowed again from exactly that time. clear
 * lifts a deferral at once.
 */
package ci.mdt.mobile.map

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MapTileRetryGateTest {
    @Test
    fun missingTilesWaitFiveMinutesOtherFailuresFiveSeconds() {
        val gate = MapTileRetryGate()
        gate.defer("missing", missing = true, now = 0L)
        gate.defer("failed", missing = false, now = 0L)
        assertFalse(gate.allowed("failed", 4_999L))
        assertTrue(gate.allowed("failed", 5_000L))
        assertFalse(gate.allowed("missing", 299_999L))
        assertTrue(gate.allowed("missing", 300_000L))
        gate.defer("cleared", missing = true, now = 0L)
        gate.clear("cleared")
        assertTrue(gate.allowed("cleared", 1L))
    }

    @Test
    fun oldestDeferralIsDroppedPastCapacity() {
        // With room for two keys, deferring a third drops the key whose latest defer is oldest.
        val gate = MapTileRetryGate(maximum = 2)
        gate.defer("a", missing = true, now = 0L)
        gate.defer("b", missing = true, now = 0L)
        // Deferring "a" again makes "b" the oldest.
        gate.defer("a", missing = true, now = 0L)
        gate.defer("c", missing = true, now = 0L)
        // "b" was dropped, so it is allowed even though its five minutes have not passed.
        assertTrue(gate.allowed("b", 1L))
        assertFalse(gate.allowed("a", 1L))
        assertFalse(gate.allowed("c", 1L))
    }
}
