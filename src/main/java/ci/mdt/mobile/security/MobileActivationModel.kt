/*
 * Holds the mobile activation state as Compose-observable properties. It loads that state once off
 * the main thread at construction, then changes it through recover, request and refresh. A single
 * mutex serialises every step that touches storage or the network, so issueRecovery, recover,
 * request and refresh never overlap. The sending flag also turns away a second recover or request
 * while one is running. The legacy license status is only consulted when no activation is stored.
 */
package ci.mdt.mobile.security

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MobileActivationModel(application: Application) : AndroidViewModel(application) {
    internal val manager = ManagedLicense(application)
    /**
     * Held around each storage or network step, so the state those steps write comes from one
     * transaction at a time.
     */
    private val transaction = Mutex()
    var ready by mutableStateOf(false)
        private set
    var storageError by mutableStateOf(false)
        private set
    internal var activation by mutableStateOf<MobileActivation?>(null)
        private set
    var lease by mutableStateOf<MobileLease?>(null)
        private set
    var legacy by mutableStateOf<LicenseManager.ValidationResult.Valid?>(null)
        private set
    var sending by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    init {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // A stored activation goes through rememberTime first, and the legacy status
                    // is queried only when none exists, so this block never sets both activation
                    // and legacy.
                    val current = manager.read()?.let(manager::rememberTime)
                    val valid = if (current == null) {
                        LicenseManager.currentStatus(application) as? LicenseManager.ValidationResult.Valid
                    } else {
                        null
                    }
                    current to valid
                }
            }
            result.onSuccess { (current, valid) ->
                activation = current
                lease = current?.let(manager::cachedLease)
                legacy = valid
            }
            // Any failure, whether in reading or in the legacy lookup, sets storageError, yet
            // ready still becomes true so the UI can leave its loading state.
            if (result.isFailure) storageError = true
            ready = true
        }
    }

    fun useLegacy(result: LicenseManager.ValidationResult) {
        // A legacy result is ignored once an activation exists or while a send is in flight, so it
        // cannot overwrite newer state.
        if (activation == null && !sending) {
            legacy = result as? LicenseManager.ValidationResult.Valid
        }
    }

    fun clearMessage() { message = null }

    suspend fun issueRecovery(): String = transaction.withLock {
        val current = activation ?: throw ActivationError("Ouvrez MDT Mobile avec une licence active.")
        withContext(Dispatchers.IO) { manager.issueRecovery(current) }
    }

    fun recover(code: String, onRecovered: () -> Unit) {
        // Sending is set before launching, so a repeated call returns here until the locked work
        // below resets it.
        if (sending) return
        sending = true
        message = null
        viewModelScope.launch {
            transaction.withLock {
                val result = withContext(Dispatchers.IO) { runCatching { manager.recover(code.trim()) } }
                result.onSuccess {
                    activation = it
                    lease = manager.cachedLease(it)
                    storageError = false
                    // This callback runs after activation and lease are updated and while the
                    // mutex is still held.
                    onRecovered()
                }
                result.onFailure {
                    message = (it as? ActivationError)?.userMessage
                        ?: "La récupération a échoué. Vérifiez la connexion et réessayez."
                }
                sending = false
            }
        }
    }

    fun request(name: String, email: String, demoDays: Int?) {
        if (sending) return
        sending = true
        message = null
        viewModelScope.launch {
            transaction.withLock {
                val result = withContext(Dispatchers.IO) {
                    runCatching { manager.submit(name, email, demoDays) }
                }
                result.onSuccess {
                    activation = it
                    // A newly submitted activation starts with no cached lease.
                    lease = null
                }.onFailure {
                    // After a failed submit, storage is re-read so the UI shows what is actually
                    // stored; if that read fails too, the previous activation stays.
                    val read = withContext(Dispatchers.IO) { runCatching { manager.read() } }
                    read.onSuccess { activation = it }
                    message = (it as? ActivationError)?.userMessage
                        ?: "L’envoi n’a pas pu être confirmé. Vérifiez votre connexion et réessayez."
                }
                sending = false
            }
        }
    }

    // Returns the delay in milliseconds before the next refresh.
    suspend fun refresh(): Long = transaction.withLock {
        val current = activation
        // With no activation, or one without an id, the next check is scheduled in 60 000 ms.
        if (current?.id == null) return 60_000
        // Because this block is NonCancellable, a refresh that has started finishes updating
        // activation and lease even if the caller's scope is cancelled.
        withContext(NonCancellable) {
            lease = manager.cachedLease(current)
            val read = withContext(Dispatchers.IO) { runCatching { manager.rememberTime(current) } }
            if (read.isFailure) {
                lease = null
                return@withContext 60_000L
            }
            val stored = read.getOrThrow()
            val checked = withContext(Dispatchers.IO) { runCatching { manager.refresh(stored) } }
            // A failed network check keeps the stored copy and retries in 60 000 ms. A successful
            // check waits 15 000 ms while PENDING and 300 000 ms otherwise; for example, a
            // successful PENDING result returns 15 000.
            val fresh = checked.getOrNull() ?: stored
            activation = fresh
            lease = manager.cachedLease(fresh)
            if (checked.isSuccess) {
                if (fresh.status == MobileStatus.PENDING) 15_000 else 300_000
            } else {
                60_000
            }
        }
    }

    // Refreshes for as long as the caller's scope runs, at the pace refresh() returns.
    suspend fun observeActivation() = refreshLoop(this)

    fun expire(expected: MobileLease) {
        // Comparing against the expected lease keeps a stale expiry for an older lease from
        // clearing a newer one.
        if (lease == expected) lease = null
    }
}
