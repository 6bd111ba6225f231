package ci.mdt.mobile.security

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID

import org.json.JSONObject

private const val ORIGIN = "https://module-dt-activation.example"

private const val LEASE_KEY =
    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmbuommEVKggdRJOUkhG6" +
        "lL6f0kxJ4Ynrc9TYBM90qmAdJfWvfWNkOSb5dSxSrfc+6o2DLcLjwhT0U73Q" +
        "Lx8SIktOM8t0niQGL7kg0m707Q5vELIMkJnftTdPWUL8SD1/ffHSTQfV4WlF" +
        "8CCfan7mSqRSoKxt5c4HXnOkbVvWPafC42R+LElMmlDfKYSuWpQhxJLaMrv1" +
        "GhhyOk7rHY1d4UN/vjiAB6VK5b0ETkpe1XjxdgP7Eq2UlvRn9HfjBv7DkPXY" +
        "k0C2Ms1fQm2ItEIWvn08ndxtjt3r1wbkGBf4KUzOpbdqDO4yKubWwQ8Qij5Q" +
        "FZi49a+60N4P4ro3MibaXQIDAQAB"
private const val MAX_LEASE_SECONDS = 24L * 60 * 60
private const val CLOCK_TOLERANCE = 120L

internal val serverKey: PublicKey by lazy {
    val encoded = Base64.getDecoder().decode(LEASE_KEY)
    KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(encoded))
}

fun verifyMobileLease(
    token: String,
    key: PublicKey,
    expectedId: UUID,
    expectedDevice: String,
    now: Long
): MobileLease? = runCatching {
    // Tokens over 4096 characters are refused before any decoding or signature work.
    if (token.length > 4096) return null
    val parts = token.split('.', limit = 3)
    // Splitting with limit 3 makes any third segment show up, so only exactly payload.signature
    // passes.
    if (parts.size != 2) return null
    val decoder = Base64.getUrlDecoder()
    val payload = decoder.decode(parts[0])
    // The signature covers the raw decoded payload bytes and is checked before any JSON is parsed.
    val signature = Signature.getInstance("SHA256withRSA").run {
        initVerify(key)
        update(payload)
        verify(decoder.decode(parts[1]))
    }
    if (!signature) return null

    val value = JSONObject(String(payload))
    if (value.getInt("version") != 1 ||
        value.getString("audience") != "module-dt-mobile" ||
        value.getString("id") != expectedId.toString() ||
        value.getString("deviceId") != expectedDevice
    ) return null

    val issuedAt = value.getLong("issuedAt")
    val expiresAt = value.getLong("expiresAt")
    // issuedAt may be at most 120 s ahead of now, and a lease lasts at most 24 h: issuedAt 1000
    // allows expiresAt up to 87400.
    if (issuedAt < 1 || issuedAt > now + CLOCK_TOLERANCE ||
        expiresAt <= now ||
        expiresAt > issuedAt + MAX_LEASE_SECONDS ||
        expiresAt <= issuedAt
    ) return null

    val licenceEndsAt = when (value.getString("mode")) {
        "perpetual" -> {
            // A perpetual licence needs licenceEndsAt present and explicitly null. A missing key
            // is rejected.
            if (!value.has("licenceEndsAt") || !value.isNull("licenceEndsAt")) return null
            null
        }
        "dated" -> value.getLong("licenceEndsAt")
            .takeIf { it >= expiresAt }
            ?: return null
        else -> return null
    }
    // demoDays is only accepted with a dated licence and only within 1..365.
    val demoDays = if (value.has("demoDays")) {
        value.getInt("demoDays")
            .takeIf { licenceEndsAt != null && it in 1..365 }
            ?: return null
    } else null
    val hiddenOptions = if (value.has("hiddenOptions")) {
        val array = value.getJSONArray("hiddenOptions")
        List(array.length()) { array.getString(it) }.toSet()
    } else {
        emptySet()
    }
    MobileLease(expectedId, expiresAt, licenceEndsAt, demoDays, hiddenOptions)
}.getOrNull()

val recoveryCodePattern = Regex("MDTR-[A-Za-z0-9_-]{43}")
internal val devicePattern = Regex("[a-f0-9]{64}")
internal val tokenPattern = Regex("[A-Za-z0-9_-]{43}")
