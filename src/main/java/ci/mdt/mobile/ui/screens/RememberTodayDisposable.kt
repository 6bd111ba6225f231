package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.DisposableEffectResult

/**
 * Objet [DisposableEffectResult] qui retire l'observateur de cycle de vie de [owner] à la
 * sortie de l'effet de `rememberDocumentToday`.
 */
class RememberTodayDisposable(
    private val owner: androidx.lifecycle.LifecycleOwner,
    private val observer: androidx.lifecycle.LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this, the owner's lifecycle keeps calling the observer after the effect leaves
     * composition.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
