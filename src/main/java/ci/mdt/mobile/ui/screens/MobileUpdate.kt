/*
 * Holds one release's version, notes, numeric code and byte size.
 */
package ci.mdt.mobile.ui.screens

data class MobileUpdate(
    val version: String,
    val notes: String,
    val code: Long,
    val bytes: Long,
)
