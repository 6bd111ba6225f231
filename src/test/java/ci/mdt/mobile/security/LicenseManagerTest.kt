/*
 * Checks that licence validation rejects a wrong prefix, a wrong number of dot-separated parts and
 * a signature that does not verify, each with its own message. It also checks that the status is
 * invalid when no licence is stored.
 */
package ci.mdt.mobile.security

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The JSON body is Base64url encoded without padding, forming the token's middle part.
     */
    private val payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
        """{"version":1,"app":"MDT Mobile","device":"*","licenseId":"L1","issuedAt":"2024-01-01"}""".toByteArray(),
    )

    /**
     * If validation returns anything other than Invalid, the cast throws and the test fails.
     */
    private fun refusal(token: String) =
        (LicenseManager.validate(context, token, updateClockGuard = true) as LicenseManager.ValidationResult.Invalid).message

    @Test
    fun malformedOrUnsignedTokensAreRefused() {
        assertEquals("Format de licence MDT invalide", refusal("MDT2.$payload.AAAA"))
        assertEquals("Format de licence MDT invalide", refusal("MDT1.$payload.AAAA.AAAA"))
        assertEquals("Signature de licence invalide", refusal("MDT1.$payload." + "A".repeat(512)))
        assertEquals("Aucune licence activée",
            (LicenseManager.currentStatus(context) as LicenseManager.ValidationResult.Invalid).message)
    }
}
