/*
 * Drives the shared update recovery policy object through one release number: a partial retry
 * alone raises no offer, and a failure of release 1000 raises an offer and exactly one approval
 * for that release only.
 */
package ci.mdt.mobile.ui.screens

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MobileUpdateRecoveryPolicyTest {
    @Test
    fun fullDownloadIsOfferedAndApprovedOnceAfterAFailureOfTheSameRelease() {
        MobileUpdateRecoveryPolicy.retryPartial(1_000L)
        assertFalse(MobileUpdateRecoveryPolicy.needsOffer(1_000L))
        MobileUpdateRecoveryPolicy.failed(1_000L)
        assertFalse(MobileUpdateRecoveryPolicy.needsOffer(2_000L))
        assertTrue(MobileUpdateRecoveryPolicy.needsOffer(1_000L))
        // Another release number is refused while release 1000's approval is still pending.
        assertFalse(MobileUpdateRecoveryPolicy.approveFull(2_000L))
        assertTrue(MobileUpdateRecoveryPolicy.approveFull(1_000L))
        assertFalse(MobileUpdateRecoveryPolicy.approveFull(1_000L))
        // The approval is consumed by the next start, which then runs a partial update again.
        assertTrue(MobileUpdateRecoveryPolicy.begin(1_000L))
        assertFalse(MobileUpdateRecoveryPolicy.begin(1_000L))
        assertFalse(MobileUpdateRecoveryPolicy.needsOffer(1_000L))
    }
}
