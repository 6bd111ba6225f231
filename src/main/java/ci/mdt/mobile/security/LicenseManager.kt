/*
 * Checks offline licence tokens made of three dot-separated parts: a prefix, a URL-safe Base64
 * JSON payload, and a SHA256withRSA signature over the payload bytes. Accepted tokens are kept in
 * private shared preferences. activate and currentStatus both go through validate. validate
 * rejects on format, signature, app and version fields, device code, dates and a stored last-seen
 * day, and turns any thrown error into a generic Invalid. activate stores the token and today's
 * epoch day only after a Valid result, while currentStatus reads the stored token and lets
 * validate move the last-seen day forward.
 */
package ci.mdt.mobile.security

import android.content.Context
import android.provider.Settings
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.LocalDate
import org.json.JSONObject

/**
 * Local offline licence manager.
 *
 * Licence format: MDT1.<base64url(payloadJson)>.<base64url(rsaSha256Signature)>
 *
 * The verification public key is embedded in the APK. A valid licence is signed
 * with the matching private key, which is not shipped, so a customer cannot forge a
 * licence with the public key shown below.
 */
object LicenseManager {
    private const val PREFS = "mdt_licence_store_v1"
    private const val TOKEN_KEY = "licence_token"
    /**
     * Epoch day of the latest recorded validation; validate rejects a current date more than two
     * days before it.
     */
    private const val LAST_SEEN_DAY_KEY = "last_seen_epoch_day"
    private const val TOKEN_PREFIX = "MDT1"
    private const val EXPECTED_VERSION = 1
    private const val EXPECTED_APP = "MDT Mobile"

    /**
     * X.509 SubjectPublicKeyInfo key in standard Base64, decoded again on every signature check.
     */
    private const val PUBLIC_KEY_B64 = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA+HgQY74buZ/Wd9xlzhFOMZ5TdUWRig/Hm5WfNMIUgk0JAZDfILyRQ8M+KdqGtd3N8O+fSXJFiuIHtiWKVm89lBZBOVKOoMij1BgASTaxyNOheAGbDwUfWBzzm+OSrFT+OQSlzGuUiXzUmzL8t8vxcLHi7wDTymNQq8HgmSTdTto+u9gccN1qj+3r6Mff23jVKPmDhoJCfK59s/JHTI/dBxLgoXV4tXkhc8rku+sVD22Gsod6sMKmsyZrwH5363D7m9lak2WnOn8nw6fAdrxft7k4fqHcqPYiKzWQEZgUJSLvGoLX1Jdi5KG5JK+nbm6Za1WppVEswl4HJt8t/WX5OFZaiakbpzZ3DggmkMcP23KB7rZeUAnO4q/e32MbQUJFVnSLzoWrkFOPtuV56co9qdAnMQoX2QoYMTKl/aYHtKmFz8Ly/JlSv56QwgDuQNBnji9iYUZXcPlveAWTPrTBrGgVZFuruyg8VEnG8COACjKWHYmslUZWqQztRSWhzJ79AgMBAAE="

    data class LicenseInfo(
        val licenseId: String,
        val customer: String,
        val device: String,
        val issuedAt: LocalDate,
        val expiresAt: LocalDate?,
        val edition: String,
        val features: List<String>
    )

    sealed class ValidationResult {
        data class Valid(val info: LicenseInfo) : ValidationResult()
        data class Invalid(val message: String) : ValidationResult()
    }

    /**
     * Builds the code a licence's device field must match from the Android ID (or a fixed fallback
     * when blank), the package name and a constant suffix. The first 12 SHA-256 bytes give 24 hex
     * digits, split into six groups of four, so the result reads
     * MDT-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX.
     */
    fun deviceCode(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            .orEmpty()
            .ifBlank { "NO_ANDROID_ID" }
        val raw = "$androidId|${context.packageName}|MDT-LICENCE-V1"
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        return "MDT-" + digest.take(12).joinToString("") { "%02X".format(it) }.chunked(4).joinToString("-")
    }

    fun storedToken(context: Context): String? {
        // A missing or blank stored value yields null, which currentStatus reports as no active
        // licence.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(TOKEN_KEY, null)?.trim().takeUnless { it.isNullOrEmpty() }
    }

    fun currentStatus(context: Context): ValidationResult {
        val token = storedToken(context) ?: return ValidationResult.Invalid("Aucune licence activée")
        return validate(context, token, updateClockGuard = true)
    }

    fun activate(context: Context, rawToken: String): ValidationResult {
        val token = rawToken.trim()
        // The clock guard is not updated inside validate here because the block below writes
        // today's day itself.
        val result = validate(context, token, updateClockGuard = false)
        if (result is ValidationResult.Valid) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(TOKEN_KEY, token)
                .putLong(LAST_SEEN_DAY_KEY, LocalDate.now().toEpochDay())
                .apply()
        }
        return result
    }

    fun clear(context: Context) {
        // Removes both the token and the last-seen day, so a later validation skips the
        // backward-clock check.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun validate(context: Context, rawToken: String, updateClockGuard: Boolean): ValidationResult {
        return try {
            val parts = rawToken.trim().split('.')
            // Needs exactly three parts with the fixed prefix, so a token with a fourth segment is
            // rejected before any decoding.
            if (parts.size != 3 || parts[0] != TOKEN_PREFIX) return ValidationResult.Invalid("Format de licence MDT invalide")

            val payloadBytes = decodeUrlBase64(parts[1])
            val signature = decodeUrlBase64(parts[2])
            // The signature covers the decoded payload bytes, not the Base64 text, and is checked
            // before the JSON is parsed.
            if (!verifySignature(payloadBytes, signature)) return ValidationResult.Invalid("Signature de licence invalide")

            val json = JSONObject(String(payloadBytes, Charsets.UTF_8))
            if (json.optInt("version", -1) != EXPECTED_VERSION || json.optString("app") != EXPECTED_APP) {
                return ValidationResult.Invalid("Cette licence ne correspond pas à MDT Mobile")
            }

            val licensedDevice = json.optString("device").trim()
            val currentDevice = deviceCode(context)
            // A device value of "*" accepts any device; otherwise the comparison ignores case.
            if (licensedDevice != "*" && !licensedDevice.equals(currentDevice, ignoreCase = true)) {
                return ValidationResult.Invalid("Licence prévue pour un autre appareil")
            }

            val issuedAt = LocalDate.parse(json.getString("issuedAt"))
            // A missing expiresAt is read as PERPETUAL and becomes a null expiry, which never
            // fails the check below.
            val expiresRaw = json.optString("expiresAt", "PERPETUAL")
            val expiresAt = if (expiresRaw.equals("PERPETUAL", ignoreCase = true)) null else LocalDate.parse(expiresRaw)
            val today = LocalDate.now()
            // The issue date may be up to two days ahead of the phone: with today 10 March,
            // issuedAt 12 March passes and 13 March fails. Expiry is inclusive, so the licence
            // still passes on its expiresAt day.
            if (issuedAt.isAfter(today.plusDays(2))) return ValidationResult.Invalid("Date du téléphone incohérente avec la licence")
            if (expiresAt != null && today.isAfter(expiresAt)) return ValidationResult.Invalid("Licence expirée le $expiresAt")

            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val lastSeen = prefs.getLong(LAST_SEEN_DAY_KEY, Long.MIN_VALUE)
            val todayEpoch = today.toEpochDay()
            // Long.MIN_VALUE means no day is recorded. Otherwise the phone may be up to two days
            // behind: with lastSeen 100, today 98 passes and 97 fails.
            if (lastSeen != Long.MIN_VALUE && todayEpoch + 2 < lastSeen) {
                return ValidationResult.Invalid("Date du téléphone reculée : vérifiez la date et l'heure")
            }

            val features = mutableListOf<String>()
            val jsonFeatures = json.optJSONArray("features")
            // A missing features array yields an empty list.
            if (jsonFeatures != null) for (i in 0 until jsonFeatures.length()) features.add(jsonFeatures.optString(i))

            // licenseId is read with getString, so a payload without it throws and ends in the
            // unreadable result; customer and edition fall back to defaults.
            val info = LicenseInfo(
                licenseId = json.getString("licenseId"),
                customer = json.optString("customer", "Utilisateur MDT"),
                device = licensedDevice,
                issuedAt = issuedAt,
                expiresAt = expiresAt,
                edition = json.optString("edition", "PRO"),
                features = features
            )

            // The last-seen day only moves forward, and only after every check has passed.
            if (updateClockGuard && (lastSeen == Long.MIN_VALUE || todayEpoch > lastSeen)) {
                prefs.edit().putLong(LAST_SEEN_DAY_KEY, todayEpoch).apply()
            }
            ValidationResult.Valid(info)
        } catch (_: Throwable) {
            ValidationResult.Invalid("Licence illisible ou endommagée")
        }
    }

    private fun verifySignature(payload: ByteArray, signature: ByteArray): Boolean {
        val keyBytes = Base64.decode(PUBLIC_KEY_B64, Base64.DEFAULT)
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(keyBytes))
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(publicKey)
        verifier.update(payload)
        return verifier.verify(signature)
    }

    private fun decodeUrlBase64(value: String): ByteArray {
        // Restores padding removed from base64url: a length of 10 gives 10 % 4 = 2, so two '=' are
        // added; a multiple of four gets none.
        val pad = "=".repeat((4 - value.length % 4) % 4)
        return Base64.decode(value + pad, Base64.URL_SAFE or Base64.NO_WRAP)
    }
}
