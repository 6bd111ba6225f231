/*
 * Pops one entry, but only when the current destination's route is exactly dossier.
 */
package ci.mdt.mobile

import androidx.navigation.NavHostController

internal fun mdtAppDossierPopBack(nav: NavHostController) {
    if (nav.currentDestination?.route == "dossier") nav.popBackStack()
}
