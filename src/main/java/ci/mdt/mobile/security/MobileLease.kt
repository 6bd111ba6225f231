/*
 * A granted lease with expiry times and the feature ids it hides.
 */
package ci.mdt.mobile.security

import java.util.UUID

data class MobileLease(
    val id: UUID,
    val expiresAt: Long,
    val licenceEndsAt: Long?,
    val demoDays: Int?,
    val hiddenOptions: Set<String> = emptySet()
)
