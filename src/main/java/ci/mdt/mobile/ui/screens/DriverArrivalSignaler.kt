package ci.mdt.mobile.ui.screens

import android.content.Context

/**
 * Signale l'arrivée du conducteur via [signalDriverArrival].
 */
internal class DriverArrivalSignaler(
    private val ctx: Context,
) {
    suspend fun run() {
        // Suspends the caller until signalDriverArrival returns, on the caller's dispatcher.
        signalDriverArrival(ctx)
    }
}
