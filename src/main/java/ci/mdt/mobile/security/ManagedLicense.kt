/*
 * Keeps one device's activation record in an atomic JSON file in no-backup storage and exchanges
 * it with a remote activation service through JSON POST requests. submit, recover and refresh post
 * the stored credentials, then copy the reply into a new MobileActivation that is written back
 * before it is returned. saveReply checks an ACTIVE reply's signed lease before it stores it, and
 * cachedLease checks the stored lease again offline. rememberTime only moves lastSeen forward, so
 * cachedLease can spot a clock that was set back. During recovery, a second file maps a digest of
 * the code to a token, so retries send the same token until recovery succeeds.
 */
package ci.mdt.mobile.security

import android.content.Context
import android.provider.Settings
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal class ManagedLicense(context: Context) {

    private val file: AtomicFile = AtomicFile(
        File(context.noBackupFilesDir, FILE_NAME),
    )
    private val recoveryDraft: AtomicFile = AtomicFile(
        File(context.noBackupFilesDir, RECOVERY_DRAFT_FILE_NAME),
    )
    /**
     * Null when the setting is missing or blank; deviceId then falls back to the previous record
     * or to a random UUID.
     */
    private val androidId: String? = Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.ANDROID_ID,
    )?.takeIf { it.isNotBlank() }
    private val packageName: String = context.packageName

    /**
     * Returns null only when no record exists; a record that is malformed or fails the pattern
     * check throws instead of being treated as absent.
     */
    fun read(): MobileActivation? {
        val bytes = try {
            file.readFully()
        } catch (error: FileNotFoundException) {
            // A base file that exists but cannot be opened is an error, not "no record".
            if (file.baseFile.exists()) throw error else return null
        }

        val stored = JSONObject(bytes.toString(Charsets.UTF_8))
        val deviceId = stored.getString("deviceId")
        val requestToken = stored.getString("requestToken")
        // The device id must be 64 lowercase hex characters and the token 43 URL-safe characters,
        // which is what deviceId and newToken produce.
        check(devicePattern.matches(deviceId) && tokenPattern.matches(requestToken)) {
            "Check failed."
        }

        return MobileActivation(
            deviceId = deviceId,
            requestToken = requestToken,
            id = if (stored.isNull("id")) null
                else UUID.fromString(stored.getString("id")),
            status = MobileStatus.parse(stored.getString("status")),
            lease = if (stored.isNull("lease")) null else stored.getString("lease"),
            lastSeen = stored.getLong("lastSeen"),
        )
    }

    /**
     * A record without an id is a pending request, so a retry after a failed post reuses its
     * device id and token. A record with an id must allow reapplying before fresh credentials
     * replace it.
     */
    fun submit(name: String, email: String, demoDays: Int?): MobileActivation {
        val current = read()
        if (current?.id != null) {
            check(current.status.canReapply) { "Check failed." }
        }

        val state = if (current == null || current.id != null) {
            // The fresh credentials are written before the post, so a failure mid-request leaves
            // them on disk for the next retry.
            MobileActivation(deviceId(previous = current), newToken()).also(::write)
        } else {
            current
        }

        val body = state.credentials()
            .put("name", name)
            .put("email", email)
        // The key is left out entirely when no demo length was asked for.
        if (demoDays != null) body.put("requestedDemoDays", demoDays)

        val response = post("request", body)
        val updated = state.copy(
            id = UUID.fromString(response.getString("id")),
            status = MobileStatus.parse(response.getString("status")),
        )
        write(updated)
        return updated
    }

    /**
     * Accepts either an MDTR- code or a bare 43-character token. A code is turned into a token by
     * recoveryToken and is also sent to the server; a bare token is sent as the request token.
     * ANDROID_ID is required because without it deviceId(null) would hash a random UUID, and that
     * id could not match any server record.
     */
    fun recover(code: String): MobileActivation {
        val normalized = code.takeIf(recoveryCodePattern::matches)
        if (normalized == null && !tokenPattern.matches(code)) {
            throw ActivationError("Vérifiez le code de récupération.")
        }
        if (androidId == null) {
            throw ActivationError("L’identifiant de cet appareil est indisponible.")
        }
        val state = MobileActivation(
            deviceId = deviceId(previous = null),
            requestToken = normalized?.let(::recoveryToken) ?: code,
        )
        val body = state.credentials().apply {
            normalized?.let { put("recoveryCode", it) }
        }
        val response = post("recover", body)
        // A missing or empty id means the server found no licence for these credentials.
        val id = response.optString("id").takeIf(String::isNotEmpty)
            ?: throw ActivationError("Ce code ne correspond pas à une licence sur cet appareil.")
        val updated = state.copy(id = UUID.fromString(id))
        val restored = saveReply(updated, response)
        // The draft is removed only after the record is saved, so a failed attempt keeps the same
        // token for the next try.
        recoveryDraft.delete()
        return restored
    }

    fun issueRecovery(current: MobileActivation): String {
        val response = post("recovery-code", current.credentials())
        val code = response.getString("code")
        // The code is returned without being stored.
        if (!recoveryCodePattern.matches(code)) throw IOException("Invalid recovery code")
        return code
    }

    /**
     * 32 random bytes encode to 43 unpadded URL-safe characters, matching tokenPattern.
     */
    private fun newToken(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /**
     * The draft file pairs a SHA-256 digest of the code with a token. Entering the same code again
     * returns the stored token. A different code, a missing draft or a stored token that fails the
     * pattern gets a new token, which overwrites the draft.
     */
    private fun recoveryToken(code: String): String {
        val digest = Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(code.toByteArray(Charsets.UTF_8)),
        )
        val existing = try {
            JSONObject(recoveryDraft.readFully().toString(Charsets.UTF_8))
                .takeIf { it.optString("digest") == digest }
                ?.optString("token")
        } catch (_: FileNotFoundException) {
            null
        }
        if (existing != null && tokenPattern.matches(existing)) return existing

        val token = newToken()
        writeJson(recoveryDraft, JSONObject()
            .put("digest", digest)
            .put("token", token))
        return token
    }

    fun refresh(current: MobileActivation): MobileActivation =
        saveReply(current, post("check", current.credentials()))

    /**
     * Needs an id, so checkNotNull throws for a pending request. Only ACTIVE replies carry a
     * lease, and it must verify against this id and device before anything is written. Any other
     * status clears the stored lease. lastSeen becomes the current time in both cases.
     */
    private fun saveReply(current: MobileActivation, response: JSONObject): MobileActivation {
        val id = checkNotNull(current.id)

        val status = MobileStatus.parse(response.getString("status"))
        val now = Instant.now().epochSecond
        val lease = if (status == MobileStatus.ACTIVE) {
            val token = response.getString("lease")
            verifyMobileLease(token, serverKey, id, deviceId(current), now)
                ?: throw IOException("Invalid activation receipt")
            token
        } else {
            null
        }

        val updated = current.copy(status = status, lease = lease, lastSeen = now)
        write(updated)
        return updated
    }

    /**
     * Returns null without a network call when there is no id, no lease, a status other than
     * ACTIVE, or a clock set back.
     */
    fun cachedLease(state: MobileActivation): MobileLease? {
        val id = state.id ?: return null
        state.lease ?: return null
        val now = Instant.now().epochSecond
        // Refuse the cached lease if the clock went back more than two minutes.
        if (state.status != MobileStatus.ACTIVE || now + 120 < state.lastSeen) return null
        // Checking at the later of now and lastSeen stops a slightly set-back clock from extending
        // the lease. With lastSeen 1000 and now 950, the check uses 1000; with now 870, 870 + 120
        // < 1000, so null is returned.
        return verifyMobileLease(
            token = state.lease,
            key = serverKey,
            expectedId = id,
            expectedDevice = deviceId(state),
            now = maxOf(now, state.lastSeen),
        )
    }

    /**
     * Writes only when a lease exists and the clock has moved past lastSeen, so lastSeen never
     * goes backwards.
     */
    fun rememberTime(state: MobileActivation): MobileActivation {
        if (state.lease == null) return state
        val now = Instant.now().epochSecond
        if (now <= state.lastSeen) return state
        return state.copy(lastSeen = now).also(::write)
    }

    /**
     * With an ANDROID_ID the result is stable: a SHA-256 hex of the id, package name and fixed
     * suffix, 64 characters long. A lease is therefore tied to the current ANDROID_ID. Without
     * one, the previous record's id is kept; with neither, each call hashes a new random UUID.
     */
    private fun deviceId(previous: MobileActivation?): String {
        if (androidId == null && previous != null) return previous.deviceId
        val raw = androidId ?: UUID.randomUUID().toString()
        return MessageDigest.getInstance("SHA-256")
            .digest("$raw|$packageName|module-dt-mobile".toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
    }

    private fun write(state: MobileActivation) {
        // Absent id and lease are stored as JSON null, which read detects with isNull.
        val value = state.credentials()
            .put("id", state.id?.toString() ?: JSONObject.NULL)
            .put("status", state.status.name)
            .put("lease", state.lease ?: JSONObject.NULL)
            .put("lastSeen", state.lastSeen)
        writeJson(file, value)
    }

    /**
     * failWrite drops the partial output so the previous file contents stay readable, then the
     * original error is rethrown.
     */
    private fun writeJson(target: AtomicFile, value: JSONObject) {
        val stream: FileOutputStream = target.startWrite()
        try {
            stream.write(value.toString().toByteArray(Charsets.UTF_8))
            target.finishWrite(stream)
        } catch (error: Exception) {
            target.failWrite(stream)
            throw error
        }
    }

    /**
     * Redirects are not followed, and connecting and reading each time out after 8 seconds. 400,
     * 409 and 429 become user-facing ActivationErrors. Any other status besides 200 and 201
     * becomes an IOException. The connection is disconnected on every path.
     */
    private fun post(path: String, body: JSONObject): JSONObject {
        val connection = URL(BASE + path).openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { stream ->
                stream.write(body.toString().toByteArray(Charsets.UTF_8))
            }
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED -> Unit
                HttpURLConnection.HTTP_BAD_REQUEST ->
                    throw ActivationError("Vérifiez votre nom, votre adresse e-mail et la durée demandée.")
                HttpURLConnection.HTTP_CONFLICT ->
                    throw ActivationError("Une demande ou une licence existe déjà pour cet appareil. Contactez le support.")
                HTTP_RATE_LIMITED ->
                    throw ActivationError("Veuillez patienter avant de réessayer.")
                else -> throw IOException("Activation service unavailable")
            }
            val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val FILE_NAME = "mdt-mobile-activation.json"
        const val RECOVERY_DRAFT_FILE_NAME = "mdt-mobile-recovery.json"
        const val BASE = "https://activation-service.example/api/mobile/"
        const val HTTP_RATE_LIMITED = 429
    }
}

private const val ORIGIN = "https://module-dt-activation.example"

private const val LEASE_KEY =
    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmbuommEVKggdRJOUkhG6" +
        "lL6f0kxJ4Ynrc9TYBM90qmAdJfWvfWNkOSb5dSxSrfc+6o2DLcLjwhT0U73Q" +
        "Lx8SIktOM8t0niQGL7kg0m707Q5vELIMkJnftTdPWUL8SD1/ffHSTQfV4WlF" +
        "8CCfan7mSqRSoKxt5c4HXnOkbVvWPafC42R+LElMmlDfKYSuWpQhxJLaMrv1" +
        "GhhyOk7rHY1d4UN/vjiAB6VK5b0ETkpe1XjxdgP7Eq2UlvRn9HfjBv7DkPXY" +
        "k0C2Ms1fQm2ItEIWvn08ndxtjt3r1wbkGBf4KUzOpbdqDO4yKubWwQ8Qij5Q" +
        "FZi49a+60N4P4ro3MibaXQIDAQAB"
/**
 * One day, the longest span allowed between issuedAt and expiresAt.
 */
private const val MAX_LEASE_SECONDS = 24L * 60 * 60
private const val CLOCK_TOLERANCE = 120L

/**
 * Decoded once, on first use, from X.509 SubjectPublicKeyInfo bytes.
 */
internal val serverKey: PublicKey by lazy {
    val encoded = Base64.getDecoder().decode(LEASE_KEY)
    KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(encoded))
}

/**
 * Returns null for any rejected or malformed token; runCatching also turns parse and decode
 * exceptions into null.
 */
fun verifyMobileLease(
    token: String,
    key: PublicKey,
    expectedId: UUID,
    expectedDevice: String,
    now: Long
): MobileLease? = runCatching {
    if (token.length > 4096) return null
    val parts = token.split('.', limit = 3)
    // Exactly one dot is required: "a.b.c" splits into three parts and is rejected.
    if (parts.size != 2) return null
    val decoder = Base64.getUrlDecoder()
    val payload = decoder.decode(parts[0])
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
    // An issue time may be at most CLOCK_TOLERANCE ahead of now. For example, with issuedAt 1000,
    // expiresAt 87400 (1000 + 86400) is accepted while 87401 is rejected, as is any expiresAt at
    // or before now.
    if (issuedAt < 1 || issuedAt > now + CLOCK_TOLERANCE ||
        expiresAt <= now ||
        expiresAt > issuedAt + MAX_LEASE_SECONDS ||
        expiresAt <= issuedAt
    ) return null

    // "perpetual" needs licenceEndsAt present and null; "dated" needs an end no earlier than the
    // lease expiry.
    val licenceEndsAt = when (value.getString("mode")) {
        "perpetual" -> {
            if (!value.has("licenceEndsAt") || !value.isNull("licenceEndsAt")) return null
            null
        }
        "dated" -> value.getLong("licenceEndsAt")
            .takeIf { it >= expiresAt }
            ?: return null
        else -> return null
    }
    // Demo days are only accepted on dated licences, and only from 1 to 365.
    val demoDays = if (value.has("demoDays")) {
        value.getInt("demoDays")
            .takeIf { licenceEndsAt != null && it in 1..365 }
            ?: return null
    } else null
    val hiddenOptions = if (value.has("hiddenOptions")) {
        val array = value.getJSONArray("hiddenOptions")
        // Duplicate option names collapse into one entry of the set.
        List(array.length()) { array.getString(it) }.toSet()
    } else {
        emptySet()
    }
    MobileLease(expectedId, expiresAt, licenceEndsAt, demoDays, hiddenOptions)
}.getOrNull()

val recoveryCodePattern = Regex("MDTR-[A-Za-z0-9_-]{43}")
/**
 * These shapes match deviceId's hex output and newToken's encoding.
 */
internal val devicePattern = Regex("[a-f0-9]{64}")
internal val tokenPattern = Regex("[A-Za-z0-9_-]{43}")
