/*
 * Records one device's activation request and its state, which defaults to PENDING with no id,
 * lease or last-seen time.
 */
package ci.mdt.mobile.security

import java.util.UUID

import org.json.JSONObject

internal data class MobileActivation(
    val deviceId: String,
    val requestToken: String,
    val id: UUID? = null,
    val status: MobileStatus = MobileStatus.PENDING,
    val lease: String? = null,
    val lastSeen: Long = 0L
) {
    /**
     * Builds JSON from only deviceId and requestToken; status, lease and lastSeen are left out.
     */
    fun credentials(): JSONObject = JSONObject()
        .put("deviceId", deviceId)
        .put("requestToken", requestToken)
}
