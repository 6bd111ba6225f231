/*
 * Checks that a mobile lease is refused when its signature is not the server's. Its payload
 * matches the expected id and device and its time window holds the current time.
 */
package ci.mdt.mobile.security

import java.util.Base64
import java.util.UUID
import org.junit.Assert.assertNull
import org.junit.Test

class ManagedLicenseTest {
    @Test
    fun leaseWithoutTheServerSignatureIsRefused() {
        val id = UUID.randomUUID()
        val device = "a".repeat(64)
        // The value is in seconds, matching issuedAt and an expiresAt one hour later in the
        // payload.
        val now = System.currentTimeMillis() / 1000
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
            """{"version":1,"audience":"module-dt-mobile","id":"$id","deviceId":"$device",
               "issuedAt":$now,"expiresAt":${now + 3600},"mode":"perpetual","licenceEndsAt":null}""".toByteArray(),
        )
        // Every field is right; only the signature is not the server's.
        assertNull(verifyMobileLease("$payload." + "A".repeat(342), serverKey, id, device, now))
    }
}
