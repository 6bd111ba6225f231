/*
 * Lists the activation states; parse matches an enum name ignoring case.
 */
package ci.mdt.mobile.security

import java.io.IOException

internal enum class MobileStatus {
    PENDING,
    ACTIVE,
    EXPIRED,
    REJECTED,
    SUSPENDED,
    BLOCKED,
    REVOKED,
    UNKNOWN;

    /**
     * True only for REJECTED, REVOKED and UNKNOWN; PENDING, ACTIVE and the other blocking states
     * give false.
     */
    val canReapply: Boolean get() = this == REJECTED || this == REVOKED || this == UNKNOWN

    companion object {
        /**
         * For example, "active" gives ACTIVE, while any text that matches no name throws
         * IOException.
         */
        fun parse(value: String): MobileStatus = entries.firstOrNull {
            it.name.equals(value, true)
        } ?: throw IOException("Unexpected activation status")
    }
}
