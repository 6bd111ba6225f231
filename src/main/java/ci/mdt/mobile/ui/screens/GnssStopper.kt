package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import ci.mdt.mobile.geo.GnssController

/**
 * Objet [DisposableEffectResult] qui arrête [gnss] à la sortie de l'effet.
 */
class GnssStopper(
    private val gnss: GnssController,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change, which stops GNSS
     * each time.
     */
    override fun dispose() {
        // Leaving the effect stops GNSS, so it does not keep running afterwards.
        gnss.stop()
    }
}
