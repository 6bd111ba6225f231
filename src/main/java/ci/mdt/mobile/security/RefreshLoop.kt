/*
 * Repeats refresh then waits its returned delay in milliseconds, until the coroutine is cancelled.
 */
package ci.mdt.mobile.security

import kotlinx.coroutines.delay

internal suspend fun refreshLoop(model: MobileActivationModel) {
    while (true) {
        val delayMillis = model.refresh()
        delay(delayMillis)
    }
}
