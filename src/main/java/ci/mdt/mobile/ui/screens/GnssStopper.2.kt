package ci.mdt.mobile.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import ci.mdt.mobile.geo.GnssController

private class GnssStopper(
    private val gnss: GnssController,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change, which stops GNSS
     * each time.
     */
    override fun dispose() {
        gnss.stop()
    }
}
