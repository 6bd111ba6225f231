package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.DisposableEffectResult

/**
 * Objet [DisposableEffectResult] qui retire l'observateur de cycle de vie de [lifecycleOwner]
 * à la sortie de l'effet de [DriverScreen].
 */
class DriverLifecycleDisposable(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: androidx.lifecycle.LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Detaches the observer when DriverScreen's effect ends, so lifecycle events no longer
        // reach it.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
