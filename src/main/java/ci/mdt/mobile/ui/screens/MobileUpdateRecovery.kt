/*
 * Shows a recovery dialog after a failed partial update of the same byte size. The dialog lets the
 * user download the full package, retry the partial one, or cancel. It returns false, and shows
 * nothing, when the policy has no pending failure, install requests are not allowed, or no live
 * Activity is reachable.
 */
package ci.mdt.mobile.ui.screens

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import java.util.Locale

internal object MobileUpdateRecovery {
    @JvmStatic
    fun offer(context: Context, release: MobileUpdate): Boolean {
        if (!MobileUpdateRecoveryPolicy.needsOffer(release.bytes) || !context.packageManager.canRequestPackageInstalls()) {
            return false
        }
        var activityContext = context
        // Unwraps ContextWrapper layers until an Activity appears. The loop stops at a non-wrapper
        // or a wrapper whose base is itself, which avoids looping forever.
        while (activityContext !is Activity && activityContext is ContextWrapper && activityContext.baseContext !== activityContext) {
            activityContext = activityContext.baseContext
        }
        val activity = activityContext as? Activity ?: return false
        if (activity.isFinishing || activity.isDestroyed) return false
        // Example: 48_300_000 bytes gives "48,3", with the French decimal comma.
        val size = String.format(Locale.FRANCE, "%.1f", release.bytes.toDouble() / 1_000_000.0)
        try {
            AlertDialog.Builder(activity)
                .setTitle("Mise à jour de MDT Mobile")
                .setMessage(
                    "La mise à jour partielle n’a pas abouti. Vous pouvez télécharger la version complète ($size Mo). Vos dessins et réglages seront conservés.",
                )
                .setPositiveButton("Télécharger et installer") { _, _ ->
                    if (
                        MobileUpdateRecoveryPolicy.approveFull(release.bytes)
                    ) {
                        MobileInstaller.start(context, release)
                    }
                }
                .setNeutralButton("Réessayer") { _, _ ->
                    MobileUpdateRecoveryPolicy.retryPartial(release.bytes)
                    MobileInstaller.start(context, release)
                }
                .setNegativeButton("Annuler", null)
                .show()
        } catch (error: RuntimeException) {
            MobileInstaller.failed("La confirmation n’a pas pu s’ouvrir. Réessayez depuis l’accueil.")
        }
        // Returns true even when showing failed, since that failure was already reported through
        // MobileInstaller.failed.
        return true
    }
}
