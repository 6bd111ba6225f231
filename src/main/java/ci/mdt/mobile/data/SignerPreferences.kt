/*
 * Stores two signer names in a private SharedPreferences file. Input is trimmed, and a blank value
 * is replaced by a fixed default name when written and when read.
 */
package ci.mdt.mobile.data

import android.content.Context

class SignerPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("mdt_signers", Context.MODE_PRIVATE)

    /**
     * A stored value that is whitespace only also yields the default, never an empty name.
     */
    fun chef(): String = prefs.getString("chef_service", "M. Paul MARTIN")?.trim().orEmpty()
        .ifBlank { "M. Paul MARTIN" }

    fun signataire(): String = prefs.getString("signataire", "M. Louis BERNARD")?.trim().orEmpty()
        .ifBlank { "M. Louis BERNARD" }

    fun save(chef: String, signataire: String) {
        prefs.edit()
            .putString("chef_service", chef.trim().ifBlank { "M. Paul MARTIN" })
            .putString("signataire", signataire.trim().ifBlank { "M. Louis BERNARD" })
            .apply()
    }
}
