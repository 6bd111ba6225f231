/*
 * Tracks one recovery decision, shared across threads, keyed by package byte size. failed records
 * a failure, needsOffer checks it for a size, and approveFull stamps one approval time. begin
 * consumes the approval and resets the state, and succeeded clears it. The compare-and-set loops
 * retry whenever another thread replaced the state.
 */
package ci.mdt.mobile.ui.screens

import java.util.concurrent.atomic.AtomicReference

internal object MobileUpdateRecoveryPolicy {
    private val state = AtomicReference<Decision?>()

    fun needsOffer(bytes: Long): Boolean {
        return state.get().let { it != null && it.bytes == bytes && it.failed }
    }

    fun failed(bytes: Long) {
        state.set(Decision(bytes, failed = true, approvedAt = null))
    }

    /**
     * Approval is granted only once per failure, because a second call sees approvedAt already
     * set.
     */
    fun approveFull(bytes: Long): Boolean {
        while (true) {
            val current = state.get() ?: return false
            if (current.bytes != bytes || !current.failed || current.approvedAt != null) return false
            if (state.compareAndSet(current, Decision(bytes, failed = true, approvedAt = System.nanoTime()))) return true
        }
    }

    /**
     * The state is always replaced with a fresh unfailed decision. The call returns true only if
     * an approval for the same size was stamped within five minutes: approved 6 minutes ago gives
     * false.
     */
    fun begin(bytes: Long): Boolean {
        while (true) {
            val current = state.get()
            val approvedAt =
                if (current?.bytes == bytes) {
                    current.approvedAt
                } else {
                    null
                }
            val elapsed = if (approvedAt == null) -1L else System.nanoTime() - approvedAt
            val full = elapsed in 0L..AUTHORIZATION_TTL_NANOSECONDS
            if (state.compareAndSet(current, Decision(bytes, failed = false, approvedAt = null))) return full
        }
    }

    fun retryPartial(bytes: Long) {
        state.set(Decision(bytes, failed = false, approvedAt = null))
    }

    /**
     * Clears the state only when it belongs to the same size, leaving another size's decision
     * intact.
     */
    fun succeeded(bytes: Long) {
        while (true) {
            val current = state.get() ?: return
            if (current.bytes != bytes) return
            if (state.compareAndSet(current, null)) return
        }
    }

    private data class Decision(val bytes: Long, val failed: Boolean, val approvedAt: Long?)

    private const val AUTHORIZATION_TTL_NANOSECONDS = 5L * 60L * 1_000_000_000L
}
